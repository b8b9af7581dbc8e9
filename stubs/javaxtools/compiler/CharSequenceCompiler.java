// Stand-in for the outside javaxtools.compiler library (not served by any registry).
package javaxtools.compiler;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.JavaFileObject.Kind;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

/**
 * Compiles Java source held in memory with the JDK's compiler (javax.tools) against the running
 * class path, and loads the result through a child loader of the given class loader.
 */
public class CharSequenceCompiler<T> {
	private final ClassLoader parent;
	private final List<String> options = new ArrayList<String>();

	public CharSequenceCompiler(ClassLoader parent, Iterable<String> compilerOptions) {
		this.parent = parent;
		for (String option : compilerOptions)
			options.add(option);
		options.add("-classpath");
		options.add(System.getProperty("java.class.path"));
	}

	/**
	 * Compiles the source of class qualifiedClassName; the compiler's messages go to diagnostics.
	 * Throws ClassCastException if the class is not assignable to each of types.
	 */
	@SuppressWarnings("unchecked")
	public Class<T> compile(String qualifiedClassName, final CharSequence source,
			DiagnosticCollector<JavaFileObject> diagnostics, Class<?>... types)
			throws CharSequenceCompilerException, ClassCastException {
		// When no system compiler is available, ToolProvider gives null, so this stub fails with a
		// NullPointerException on the next call to compiler, whereas the library's
		// CharSequenceCompiler looks the compiler up in its constructor and throws
		// IllegalStateException there.
		final JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		final Map<String, ByteArrayOutputStream> classBytes = new HashMap<String, ByteArrayOutputStream>();
		final JavaFileObject sourceFile = new SimpleJavaFileObject(
				URI.create("string:///" + qualifiedClassName.replace('.', '/') + Kind.SOURCE.extension), Kind.SOURCE) {
			@Override
			public CharSequence getCharContent(boolean ignoreEncodingErrors) {
				return source;
			}
		};
		final JavaFileManager fileManager = new ForwardingJavaFileManager<JavaFileManager>(
				compiler.getStandardFileManager(diagnostics, null, null)) {
			@Override
			public JavaFileObject getJavaFileForOutput(Location location, final String className, Kind kind,
					FileObject sibling) {
				return new SimpleJavaFileObject(URI.create("bytes:///" + className.replace('.', '/') + kind.extension), kind) {
					@Override
					public OutputStream openOutputStream() {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						classBytes.put(className, out);
						return out;
					}
				};
			}
		};
		if (!compiler.getTask(null, fileManager, diagnostics, options, null,
				Collections.singletonList(sourceFile)).call())
			throw new CharSequenceCompilerException("Compilation of " + qualifiedClassName + " failed", diagnostics);

		final ClassLoader loader = new ClassLoader(parent) {
			@Override
			protected Class<?> findClass(String name) throws ClassNotFoundException {
				ByteArrayOutputStream bytes = classBytes.get(name);
				if (bytes == null) return super.findClass(name);
				return defineClass(name, bytes.toByteArray(), 0, bytes.size());
			}
		};
		final Class<?> result;
		try {
			result = loader.loadClass(qualifiedClassName);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		for (Class<?> type : types)
			if (!type.isAssignableFrom(result))
				throw new ClassCastException(result.getName() + " is not a " + type.getName());
		return (Class<T>) result;
	}
}
