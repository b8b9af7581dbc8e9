/*
 * Turns a text file of score formulas into a compiled Grader at runtime. createGrader parses
 * name=expression lines, fills the GraderExample source template with one double per comment id
 * and one scored line per formula, and compiles the result with CharSequenceCompiler under a fresh
 * package and class name. The compiled class is then created through its no-argument constructor.
 */
package marking;

import fig.basic.Pair;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaFileObject;

import javaxtools.compiler.CharSequenceCompiler;
import javaxtools.compiler.CharSequenceCompilerException;

import nuts.io.IO;
import nuts.util.CollUtils;

public class GraderCreator {
	/**
	 * Read from a path relative to the working directory, once per createGrader call.
	 */
	private static final  File template = new File("src/main/java/marking/GraderExample.java");

	private int classNameSuffix = 0;
	private Random random = new Random();
	/**
	 * An underscore and the hex of a random long, such as _3fa9c2; toHexString treats negatives as
	 * unsigned, so only hex digits follow.
	 */
	private String digits() { return ""+'_'+java.lang.Long.toHexString(random.nextLong()); }

	private CharSequenceCompiler<Grader> compiler;

	public GraderCreator() {
		// Uses this class's loader so generated code can resolve Grader and the other types the
		// template imports.
		this.compiler = new CharSequenceCompiler<Grader>(this.getClass().getClassLoader(), 
				Arrays.asList(new String[] { }));
	}


	/**
	 * Compiles a grader from the formulas file, with one variable per comment id
	 */

	public Grader createGrader(File formulas, Set<String> commentIds) {

		final DiagnosticCollector<JavaFileObject> errs = new DiagnosticCollector<JavaFileObject>();
		try {

			final List<Pair<String, String>> formulae = parseFormulae(IO.f2l(formulas));
			final String packageName = "javaxtools.compiler.examples.plotter.runtime" + digits();
			// The counter plus random suffixes give every compile a new qualified name within the
			// one compiler.
			final String className = "Fx_" + (classNameSuffix++) + digits();
			final String qName = packageName + '.' + className;
			final String source = fillTemplate(packageName, className, formulae, commentIds);

			final Class<Grader> compiledFunction = compiler.compile(qName, source, errs, Grader.class);
			return compiledFunction.newInstance();

		} catch (CharSequenceCompilerException e) {
			System.out.println(errs.getDiagnostics().get(0).getMessage(new Locale("en")));
			System.err.println(e.getDiagnostics());
			throw new RuntimeException(e);
		} catch (Exception e) { throw new RuntimeException(e); }

	}

	private List<Pair<String, String>> parseFormulae(List<String> lines) {
		List<Pair<String, String>> result = CollUtils.<Pair<String,String>>list();
		for (String line : lines) {
			if (line.matches("^\\s*$")) continue;
			final String [] fields = line.split("[=]");
			// Each line needs exactly one =, so an expression cannot itself contain =; neither
			// side is trimmed.
			if (fields.length != 2) throw new RuntimeException();
			result.add(Pair.makePair(fields[0], fields[1]));
		}
		return result;
	}

	private String fillTemplate(String packageName, String className, List<Pair<String, String>> formulae, Set<String> commentIds) {
		final StringBuilder result = new StringBuilder();
		for (String line : IO.i(template)) {
			// Lines tagged with $template but none of the four markers, such as the example's
			// result.add line, are dropped.
			if (! line.contains("$template")) {
				result.append(line + "\n");
			} else if (line.contains("$template:package")) {
				result.append("package "+packageName+";\n");
			} else if (line.contains("$template:class")) {
				result.append("public class "+className+" implements Grader\n");
			} else if (line.contains("$template:R1")) {
				result.append(generateDeclarations(commentIds));
			} else if (line.contains("$template:R2")) {
				result.append(generateFormulae(formulae));
			}
		}
		return result.toString();
	}

	// Body for evaluate method
	private StringBuilder generateFormulae(List<Pair<String, String>> formulae) {
		final StringBuilder result = new StringBuilder();
		for (Pair<String, String> formula : formulae) {
			// No semicolon is added, so each expression must end with its own; formulas are
			// declared in file order, so later ones can use earlier names.
			result.append("double "+formula.getFirst()+" = "+formula.getSecond()+"\n");
			result.append("result.add(new EvaluatedQuestion(\""+formula.getFirst()+"\", \""+formula.getSecond()+"\", "+formula.getFirst()+"));\n");
		}
		return result;
	}

	// One variable per comment id, holding that comment's count
	private StringBuilder generateDeclarations(Set<String> commentIds) {

		final StringBuilder result = new StringBuilder();

		for (String commentId : commentIds) {
			// Comment ids become Java variable names, so each must be a valid identifier, and
			// formulas refer to them directly.
			result.append("double "+commentId+" = indicators.getCount(\""+commentId+"\");\n");
		}

		return result;
	}


}
