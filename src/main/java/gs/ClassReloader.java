package gs;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.UnmodifiableClassException;
import java.nio.file.Files;

import net.bytebuddy.agent.ByteBuddyAgent;

public class ClassReloader {
	/**
	 * Redefines the loaded class with the bytes of the class file. The JVM only accepts new method
	 * bodies: a changed schema (fields, methods, supertypes) throws.
	 */
	public static String reload(Class<?> clazz, File classFile) throws IOException, ClassNotFoundException, UnmodifiableClassException {
		// install attaches an agent to this JVM. The file must define the same class by name.
		ByteBuddyAgent.install().redefineClasses(new ClassDefinition(clazz, Files.readAllBytes(classFile.toPath())));
		return "succ";
	}
}
