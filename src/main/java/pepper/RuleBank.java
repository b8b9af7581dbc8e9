/*
 * A source of rules that hands callers the whole list at once.
 */
package pepper;

import java.util.List;

public interface RuleBank {

	public List<Rule> getRules();
}
