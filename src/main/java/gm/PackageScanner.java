package gm;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;

import java.util.HashSet;
import java.util.Set;

public class PackageScanner {
    /**
     * The classes of a package found on the class path, in folders and jars, with those of its
     * sub-packages when recursive.
     */
    public static Set<Class<?>> scan(String pkg, boolean recursive) {
        // ignoreClassVisibility also finds classes that are not public.
        ClassGraph classGraph = new ClassGraph().enableClassInfo().ignoreClassVisibility();
        classGraph = recursive ? classGraph.acceptPackages(pkg) : classGraph.acceptPackagesNonRecursive(pkg);
        try (ScanResult scanResult = classGraph.scan()) {
            // The classes are loaded before the try block closes the scan result.
            return new HashSet<>(scanResult.getAllClasses().loadClasses());
        }
    }
}
