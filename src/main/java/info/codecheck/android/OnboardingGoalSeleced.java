/*
 * Lists onboarding goal choices, each holding a lowercase string that toString returns instead of
 * the constant name.
 */
package info.codecheck.android;

public enum  OnboardingGoalSeleced {

    ENVIRONMENT("environment"),
    HEALTH("health"),
    BOTH("both"),
    SKIP("skip");

    private String value;

    OnboardingGoalSeleced(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
