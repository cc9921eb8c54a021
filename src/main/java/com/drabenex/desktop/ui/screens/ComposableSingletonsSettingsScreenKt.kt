/*
 * Holds the settings screen's composable lambdas as single shared instances, each created once
 * when the object is first accessed and wrapped by composableLambdaInstance under its own fixed
 * integer key. Most bodies live in separate classes reached through their INSTANCE fields. The
 * on/off choice is written inline and passes translated labels to Choices. Because each lambda
 * sits in an object field, every read returns the same instance rather than a new lambda.
 */
package com.drabenex.desktop.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import com.drabenex.desktop.i18n.tr

/**
 * The casts are unchecked because generic function types are erased at runtime, so the cast cannot
 * verify the parameter types.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$SettingsScreenKt` {
   /**
    * A Column content lambda is invoked with the ColumnScope receiver first, then the Composer and
    * an Int that Compose passes along. The false argument turns off tracking for the instance.
    */
   internal var lambda_1: Function3<ColumnScope, Composer, Int, Unit> =
      composableLambdaInstance(-13385377, false, `ComposableSingletons$SettingsScreenKt$1`.INSTANCE)
         as Function3<ColumnScope, Composer, Int, Unit>
   internal var lambda_2: Function3<ColumnScope, Composer, Int, Unit> =
      composableLambdaInstance(-1180394666, false, `ComposableSingletons$SettingsScreenKt$4`.INSTANCE)
         as Function3<ColumnScope, Composer, Int, Unit>
   internal var lambda_3: Function3<ColumnScope, Composer, Int, Unit> =
      composableLambdaInstance(-832501028, false, `ComposableSingletons$SettingsScreenKt$5`.INSTANCE)
         as Function3<ColumnScope, Composer, Int, Unit>
   internal var lambda_4: Function3<ColumnScope, Composer, Int, Unit> =
      composableLambdaInstance(-774518755, false, `ComposableSingletons$SettingsScreenKt$6`.INSTANCE)
         as Function3<ColumnScope, Composer, Int, Unit>
   internal var lambda_5: Function3<ColumnScope, Composer, Int, Unit> =
      composableLambdaInstance(-716536482, false, `ComposableSingletons$SettingsScreenKt$7`.INSTANCE)
         as Function3<ColumnScope, Composer, Int, Unit>
   internal var lambda_6: Function3<ColumnScope, Composer, Int, Unit> =
      composableLambdaInstance(1385159433, false, `ComposableSingletons$SettingsScreenKt$8`.INSTANCE)
         as Function3<ColumnScope, Composer, Int, Unit>

   // On/off choice: true shows the "report on" label, false the "off" label
   internal var lambda_7: Function4<Boolean, Function1<Boolean, Unit>, Composer, Int, Unit> =
      composableLambdaInstance(135454056, false, @Composable { cur: Boolean, set: (Boolean) -> Unit ->
         Choices(listOf(true to tr("tool_report_on"), false to tr("viz_off")), cur, set)
      }) as Function4<Boolean, Function1<Boolean, Unit>, Composer, Int, Unit>

   /**
    * This lambda takes no receiver or value arguments, only the Composer and the Int.
    */
   internal var lambda_8: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1512556098, false, `ComposableSingletons$SettingsScreenKt$10`.INSTANCE)
         as Function2<Composer, Int, Unit>
   /**
    * It has the same shape as the column lambdas, but its first argument must be a RowScope, as
    * Row content supplies.
    */
   internal var lambda_9: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(333544574, false, `ComposableSingletons$SettingsScreenKt$11`.INSTANCE)
         as Function3<RowScope, Composer, Int, Unit>
   internal var lambda_10: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1388458112, false, `ComposableSingletons$SettingsScreenKt$2`.INSTANCE)
         as Function3<RowScope, Composer, Int, Unit>
   /**
    * Like lambda_8, this is a parameterless composable. It is initialised last, since object
    * fields are set in declaration order.
    */
   internal var lambda_11: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1158859653, false, `ComposableSingletons$SettingsScreenKt$3`.INSTANCE)
         as Function2<Composer, Int, Unit>
}
