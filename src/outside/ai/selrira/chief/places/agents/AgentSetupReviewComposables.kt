/*
 * Gathers the row-content lambdas for the review buttons' labels into one object. Callers read a
 * field rather than writing a new lambda literal at each use. Some fields build a fixed label
 * inline, and the others point at existing values.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Fields are set in declaration order the first time the object is used, and each field keeps that
 * same instance afterwards.
 */
object AgentSetupReviewComposables {
    /**
     * lambda1 through lambda9 reuse existing values and supply no content of their own here.
     */
    internal val lambda1: @Composable() (RowScope.() -> Unit) = AgentSetupReviewLambda1

    internal val lambda2: @Composable() (RowScope.() -> Unit) = AgentSetupReviewLambda2

    internal val lambda3: @Composable() (RowScope.() -> Unit) = AgentSetupReviewLambda3

    internal val lambda4: @Composable() (RowScope.() -> Unit) = AgentSetupReviewLambda4

    internal val lambda5: @Composable() (RowScope.() -> Unit) = AgentSetupReviewLambda5

    internal val lambda6: @Composable() (RowScope.() -> Unit) = AgentSetupReviewLambda6

    internal val lambda7: @Composable() (RowScope.() -> Unit) = AgentSetupReviewLambda7

    internal val lambda8: @Composable() (RowScope.() -> Unit) = AgentSetupReviewLambda8

    internal val lambda9: @Composable() (RowScope.() -> Unit) = AgentSetupReviewLambda9

    /**
     * From here through lambda17, each field wraps one fixed label, and every field keeps the same
     * RowScope receiver type.
     */
    internal val lambda10: @Composable() (RowScope.() -> Unit) =
        @Composable
        {
            ButtonText("Refresh review")
        }

    internal val lambda11: @Composable() (RowScope.() -> Unit) =
        @Composable
        {
            ButtonText("Undo")
        }

    internal val lambda12: @Composable() (RowScope.() -> Unit) =
        @Composable
        {
            ButtonText("Fill in the rest with Chief")
        }

    internal val lambda13: @Composable() (RowScope.() -> Unit) =
        @Composable
        {
            ButtonText("Open review in browser")
        }

    internal val lambda14: @Composable() (RowScope.() -> Unit) =
        @Composable
        {
            ButtonText("Save and review")
        }

    internal val lambda15: @Composable() (RowScope.() -> Unit) =
        @Composable
        {
            ButtonText("Cancel")
        }

    internal val lambda16: @Composable() (RowScope.() -> Unit) =
        @Composable
        {
            ButtonText("Save review")
        }

    /**
     * This field has the same "Cancel" label as lambda15, but it is a separate lambda literal, so
     * the two are different instances.
     */
    internal val lambda17: @Composable() (RowScope.() -> Unit) =
        @Composable
        {
            ButtonText("Cancel")
        }

    /**
     * Like the first nine fields, this one takes an existing value rather than an inline label.
     */
    internal val lambda18: @Composable() (RowScope.() -> Unit) = AgentSetupReviewLambda18
}
