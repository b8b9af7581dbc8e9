// Stand-in for the outside javaxtools.compiler library (not served by any registry).
package javaxtools.compiler;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaFileObject;

/**
 * Thrown when in-memory source does not compile; carries the compiler's diagnostics.
 */
public class CharSequenceCompilerException extends Exception {
	private static final long serialVersionUID = 1L;
	private final DiagnosticCollector<JavaFileObject> diagnostics;

	public CharSequenceCompilerException(String message, DiagnosticCollector<JavaFileObject> diagnostics) {
		super(message);
		this.diagnostics = diagnostics;
	}

	public DiagnosticCollector<JavaFileObject> getDiagnostics() {
		return diagnostics;
	}
}
