/*
 * Holds two flags telling whether a feature is on under evaluation and under production use, and
 * maps an integer context to the matching flag.
 */
package com.allenex.orion;

public class FeatureActivationDescriptor {
	
	private final boolean enabledEvaluation;
	private final boolean enabledProduction;
	
	public FeatureActivationDescriptor(boolean enabledEvaluation, boolean enabledProduction)
	{
		this.enabledEvaluation = enabledEvaluation;
		this.enabledProduction = enabledProduction;
	}
	
	boolean isEnabledEvaluation()
	{
		return enabledEvaluation;
	}
	
	boolean isEnabledProduction()
	{
		return enabledProduction;
	}
	
	// Context 2 is production, context 1 is evaluation.
	//
	boolean isEnabled(int context)
	{
		if (context == 2) {
			return isEnabledProduction();
		}
		else if (context == 1) {
			return isEnabledEvaluation();
		}
		
		// Any context other than 1 or 2, such as 0 or 3, counts as disabled.
		return false;
	}
}
