package marking;

import java.util.List;

import nuts.util.Counter;

/**
 * Computes the marks of each question from the comment indicators of one student. Public, since
 * GraderCreator compiles implementations in other packages.
 */
public interface Grader {
	public List<EvaluatedQuestion> evaluate(Counter<String> indicators);
}
