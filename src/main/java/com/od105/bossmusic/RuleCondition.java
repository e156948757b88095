package com.od105.bossmusic;

import java.util.Set;

import net.minecraft.resources.Identifier;

/**
 * One test that evaluates against a RuleContext; conditions that ignore structures can keep the
 * empty default.
 */
public interface RuleCondition {
	RuleEvaluation evaluate(RuleContext context);

	/** Adds the structure ids this condition depends on; none by default. */
	default void collectStructureIds(Set<Identifier> result) {
	}
}
