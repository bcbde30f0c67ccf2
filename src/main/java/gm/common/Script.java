/*
 * Loads and runs Runnable classes from configured script folders as GM commands. run loads an
 * already compiled class from the run path. compileAndRun compiles a source file in the code path
 * with the system Java compiler and then loads the class from that same folder. reload passes each
 * class file in the reload folder to gs.ClassReloader together with the matching already-loaded
 * class. A loaded class needs an accessible no-argument constructor and must implement Runnable,
 * or the cast fails.
 */
package gm.common;

import gm.Gm;
import gm.GmException;
import gm.annotation.Cmd;
import gm.annotation.Param;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.UnmodifiableClassException;
import java.net.URLClassLoader;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import xdb.Trace;

@gm.annotation.Module(comment = "script")
public class Script {
	@Cmd(comment = "run script")
	public Object run(
			@Param(name = "clazzName", comment = "\ufffd\ufffd\u022b\ufffd\ufffd") String clazzName) throws Exception {
		Trace.info("script.run {} begin", clazzName);
		// A new URLClassLoader is made per call, so the class is loaded afresh each time unless
		// the parent loader already sees that name.
		Class<?> clazz = java.lang.Class.forName(clazzName, true, URLClassLoader.newInstance(
				new java.net.URL[] { new File(Gm.getScriptRunPath()).toURI().toURL() }));
		Runnable task = (Runnable) clazz.getDeclaredConstructor().newInstance();
		task.run();
		Trace.info("script.run {} succ", clazzName);
		return "succ";
	}

	@Cmd(comment = "compile and run ")
	public Object compileAndRun(
			@Param(name = "className", comment = "\ufffd\ufffd\ufffd\ufffd") String clazzName) throws Exception {
		Trace.info("script.compileAndRun {} begin", clazzName);
		String sourcePath = sourceFileIn(Gm.getScriptCodePath(), clazzName);
		// getSystemJavaCompiler returns null when the JVM has no compiler, as in a plain JRE.
		JavaCompiler jc = ToolProvider.getSystemJavaCompiler();
		// A failed compile stops here, so a class file left by an earlier compile is not run.
		if (jc.run(null, null, null, "-classpath", Gm.getComplileClassPath(),
				sourcePath) != 0) {
			throw new GmException("compile failed: " + clazzName);
		}

		Class<?> clazz = java.lang.Class.forName(clazzName, true, URLClassLoader.newInstance(
				new java.net.URL[] { new File(Gm.getScriptCodePath()).toURI().toURL() }));

		Runnable task = (Runnable) clazz.getDeclaredConstructor().newInstance();
		task.run();
		Trace.info("script.compileAndRun {} succ", clazzName);
		return "succ";
	}

	/**
	 * Builds baseDir/clazzName.java and resolves both paths canonically, rejecting a name such as
	 * ../X that resolves outside baseDir. A dotted name is not turned into subfolders; a.b becomes
	 * the file a.b.java.
	 */
	private static String sourceFileIn(String baseDir, String clazzName) throws IOException {
		String sourcePath = baseDir + "/" + clazzName + ".java";
		File base = new File(baseDir + "/").getCanonicalFile();
		File source = new File(sourcePath).getCanonicalFile();
		if (!source.toPath().startsWith(base.toPath())) {
			throw new IllegalArgumentException("class name outside script folder: " + clazzName);
		}
		return sourcePath;
	}

	@Cmd(comment = "reload")
	public Object reload() throws ClassNotFoundException, UnmodifiableClassException, IOException {
		java.util.HashMap<String, String> ret = new java.util.HashMap<String, String>();
		// Reads the folder set by scriptReloadPath (relative to the working directory when not
		// absolute); listFiles returns null if it is missing.
		for (java.io.File file : new java.io.File(Gm.getScriptReloadPath()).listFiles()) {
			String name = file.getName();
			if (name.endsWith(".class")) {
				Trace.info("script.reload {} begin", name);
				// The class is looked up by the file name without .class, using this class's own
				// loader.
				java.lang.Class<?> clazz = java.lang.Class.forName(name.replace(".class", ""));
				if (clazz != null) {
					String result = gs.ClassReloader.reload(clazz, file);
					Trace.info("script.reload {} result:{}", name, result);
					ret.put(name, result);
				} else {
					Trace.error("script.reload {} not define.", name);
				}
			}
		}
		return ret;
	}
}
