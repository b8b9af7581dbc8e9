/*
 * Serves both as the source template for GraderCreator, whose $template markers pick the lines to
 * replace, and as a working grader: with c1 = 2 q1a scores 3, and with c1 = 7 it scores 0.
 */
package marking; // $template:package

import java.util.List;

import marking.EvaluatedQuestion;
import marking.Grader;
import nuts.util.CollUtils;
import nuts.util.Counter;

public class GraderExample implements Grader // $template:class
{ 

	@Override public List<EvaluatedQuestion> evaluate(Counter<String> indicators) {
		final double c1 = indicators.getCount("c1"); // $template:R1

		final List<EvaluatedQuestion> result = CollUtils.<EvaluatedQuestion>list();
		final double q1a = max(0,5-c1); // $template:R2
		result.add(new EvaluatedQuestion("q1a", "max(0, 5 - c1);", q1a)); // $template
		return result;
	}

	private double max(double ... numbers) {
		double max = Double.NEGATIVE_INFINITY;
		for (double number : numbers) if (number > max) max = number;
		return max;
	}
}
