/*
 * Gathers classes bearing the filter's annotation from a package, recursively if configured, via
 * ClassGraph; each scan call adds to one shared set.
 */
package com.qualevik.reflection4j.resource;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;

import java.lang.annotation.Annotation;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the maker's class scanner: finds annotated classes in a package through ClassGraph.
 */
public class ClassScanner {
    private final ClassLoader classLoader;
    private final boolean scanSubPackage;
    private final Set<Class<?>> classes = new LinkedHashSet<Class<?>>();

    public ClassScanner(ClassLoader classLoader, boolean scanSubPackage) {
        this.classLoader = classLoader;
        this.scanSubPackage = scanSubPackage;
    }

    public ClassScanner scan(String packageName, AnnotatedWithFilter filter) {
        ClassGraph classGraph = new ClassGraph().overrideClassLoaders(classLoader).enableAnnotationInfo();
        if (scanSubPackage) {
            classGraph.acceptPackages(packageName);
        } else {
            classGraph.acceptPackagesNonRecursive(packageName);
        }
        try (ScanResult result = classGraph.scan()) {
            classes.addAll(result.getClassesWithAnnotation(filter.annotation.getName()).loadClasses());
        }
        return this;
    }

    public Set<Class<?>> getClasses() {
        return classes;
    }

    public static class AnnotatedWithFilter {
        final Class<? extends Annotation> annotation;

        public AnnotatedWithFilter(Class<? extends Annotation> annotation) {
            this.annotation = annotation;
        }
    }
}
