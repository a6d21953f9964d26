/*
 * Builds one shared classloader over extra JDBC driver jars and runs actions with it set as the
 * current thread's context classloader. When the class loads, the static block looks through the
 * URLs of the context classloader, if that loader is a URLClassLoader. It keeps the parent
 * directory of the first URL containing "/stardog-virtual-core". The field initializer then
 * gathers jars from STARDOG_EXT, from that directory and from its sibling ext directory.
 * executeUnderClassLoader installs the shared loader for one action and puts the previous loader
 * back afterwards.
 */
package com.selrobex.stardog.virtual.vega;

import com.google.common.base.Throwables;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mechanism for loading JDBC drivers at runtime.
 */
public class RuntimeDriverLoader {

  private static final Logger LOGGER = LoggerFactory.getLogger(RuntimeDriverLoader.class);
  private static File serverDbmsPath;
  
  static {
    final ClassLoader cl = Thread.currentThread().getContextClassLoader();
    // A one-element array, because the lambda below can only capture effectively final locals but
    // must hand back the directory it finds.
    final File[] root = new File[1];

    if(cl instanceof URLClassLoader) {
      Arrays.stream(((URLClassLoader)cl).getURLs())
            .filter(u -> u.toString().contains("/stardog-virtual-core"))
            .findFirst()
            .ifPresent(u -> {
              try {
                // Converting to a URI or a File can throw for a malformed or non-file URL; that is
                // only logged and leaves the root unset.
                File virtualJar = new File(u.toURI());
                root[0] = virtualJar.getParentFile();
              }
              catch (Exception theE) {
                LOGGER.info("Unable to determine root for runtime loading of JDBC drivers", theE);
              }
            });
    }
    
    // Without a root, only the STARDOG_EXT directory is searched for driver jars.
    if(root[0] == null) {
      serverDbmsPath = null;
    }
    else {
      serverDbmsPath = root[0];
      LOGGER.debug("Runtime loading of JDBC drivers from " + serverDbmsPath);
    }
  }

  // Built after the block above has found the server library directory, and shared by every call.
  private static final Optional<ClassLoader> runtimeClassLoader = getRuntimeClassLoader();

  /**
   * Builds a new classloader over the jar files found in the STARDOG_EXT directory, the server's
   * library directory and its sibling ext directory.
   */
  @SuppressWarnings("restriction")
  static Optional<ClassLoader> getRuntimeClassLoader() {

    final List<URL> driverPaths = new ArrayList<>();

    // Adds the URL of every file ending in ".jar" directly inside the directory, without looking
    // into subdirectories; a conversion failure is rethrown unchecked.
    Consumer<File> addJarsToPath = (dir -> Arrays.stream(dir.listFiles((dirName, fileName)-> fileName.endsWith(".jar"))).map(f -> {
      try {
        return f.toURL();
      } catch (Exception ex) {
        throw Throwables.propagate(ex);
      }
    }).forEach(driverPaths::add));

    String extEnvPathString = System.getenv("STARDOG_EXT");
    if (extEnvPathString != null) {
      File extEnvPath = new File(extEnvPathString);
      if (extEnvPath.isDirectory()) {
        addJarsToPath.accept(extEnvPath);
      }
    }

    if (serverDbmsPath != null) {
      addJarsToPath.accept(serverDbmsPath);
      // For a library directory such as server/dbms this resolves server/dbms/../ext, the ext
      // directory beside it.
      File extPath = serverDbmsPath.toPath().resolve("../ext").toFile();
      if (extPath.isDirectory()) {
        addJarsToPath.accept(extPath);
      }
    }

    // The parent is the context classloader current at this point, so any class the collected jars
    // lack is loaded from it.
    return Optional.of( new URLClassLoader(driverPaths.toArray(new URL[0]), Thread.currentThread().getContextClassLoader()));
  }

  static <T> T executeUnderClassLoader(Supplier<T> action) {
    if(runtimeClassLoader.isPresent()) {
      // The loader is kept so the finally block can restore it even when the action throws.
      final ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
      runtimeClassLoader.ifPresent(Thread.currentThread()::setContextClassLoader);
      try {
        return action.get();
      }
      finally {
        Thread.currentThread().setContextClassLoader(oldCl);
      }
    }
    else {
      return action.get();
    }
  }
}
