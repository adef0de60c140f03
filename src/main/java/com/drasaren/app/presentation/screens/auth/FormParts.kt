/*
 * Two styled building blocks for the sign-in screens in this package: a dark outlined text field
 * and a full-width red submit button. Both only render what the caller passes. The caller owns the
 * text value, the loading flag and the click handling, so form state stays in each screen's view
 * model.
 */
package com.drasaren.app.presentation.screens.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.drasaren.app.presentation.theme.DrasarenColors

/** Champ de saisie sombre partagé par les formulaires (connexion, profils, partenariat). */
@Composable
internal fun DrasarenField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    // The caller's modifier comes first and fillMaxWidth is appended to it, so the field always
    // spans its parent's width whatever is passed. Only the keyboard type is set on
    // KeyboardOptions; IME actions keep their defaults.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        modifier = modifier.fillMaxWidth(),
        singleLine = singleLine,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        visualTransformation = visualTransformation,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            focusedBorderColor = DrasarenColors.brandRed,
            unfocusedBorderColor = DrasarenColors.border,
            focusedLabelColor = Color.White,
            unfocusedLabelColor = DrasarenColors.textMuted,
            cursorColor = DrasarenColors.brandRed,
        ),
    )
}

/** Bouton rouge pleine largeur ; un indicateur remplace le texte pendant l'envoi. */
@Composable
internal fun PrimaryButton(label: String, loading: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Disabling the button while loading blocks a second tap during a request; the view models
    // also return early when loading is already true.
    Button(
        onClick = onClick,
        enabled = !loading,
        modifier = modifier.fillMaxWidth().height(50.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = DrasarenColors.brandRed, contentColor = Color.White),
    ) {
        // The spinner replaces the label rather than sitting beside it, so the button keeps its 50
        // dp height while a request runs.
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            Text(label, fontWeight = FontWeight.Bold)
        }
    }
}
