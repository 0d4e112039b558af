/*
 * Renders the body of a sign-in or registration form whose state is owned by the caller, with each
 * field writing edits straight back into its MutableState. The register flag picks the intro text,
 * shows the agreement checkbox and the two policy buttons, and relabels the mode toggle. While
 * working is true, both text fields and the toggle are disabled, but the checkbox and policy
 * buttons stay enabled.
 */
package net.zalveno.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AuthDialogContent(
    working: Boolean,
    register: MutableState<Boolean>,
    email: MutableState<String>,
    password: MutableState<String>,
    agreed: MutableState<Boolean>,
    onPolicy: (String) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = if (register.value) L("用邮箱建立私人号码账户。") else L("回到你的号码与收件箱。"),
            color = Muted,
            fontSize = 13.sp,
        )
        OutlinedTextField(
            value = email.value,
            onValueChange = { email.value = it },
            enabled = !working,
            label = { Text(L("邮箱")) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
        )
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            enabled = !working,
            label = { Text(L("密码")) },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
        )
        // Switching back to sign-in hides the checkbox without resetting agreed, so a previous
        // tick survives the round trip.
        if (register.value) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = agreed.value, onCheckedChange = { agreed.value = it })
                Text(
                    text = L("我同意使用条款和隐私政策"),
                    modifier = Modifier.weight(1f),
                    fontSize = 11.sp,
                )
            }
            Row(verticalAlignment = Alignment.Top) {
                // The argument passed to onPolicy is the same value used as the button label, so
                // callers can tell the two buttons apart by it.
                TextButton(onClick = { onPolicy(L("使用条款")) }) {
                    Text(L("使用条款"))
                }
                TextButton(onClick = { onPolicy(L("隐私政策")) }) {
                    Text(L("隐私政策"))
                }
            }
        }
        TextButton(
            onClick = { register.value = !register.value },
            enabled = !working,
        ) {
            Text(if (register.value) L("返回登录") else L("还没有账户？注册"))
        }
    }
}
