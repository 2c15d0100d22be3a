/*
 * Stores a chosen color palette index in shared preferences and recolors an inflated view tree to
 * match it. Callers persist a choice with save, then call apply with a root view. apply reads the
 * stored index, picks a Palette and walks the tree depth-first, styling each view by its type and,
 * for some views, by its id or current text color. Reading and writing both clamp the index, so
 * any value yields a valid palette, and properties a branch does not touch keep their previous
 * values.
 */
package com.norronex.gaspass

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout

object ThemeManager {
    /**
     * Three palettes, indexed 0 to 2 by the stored choice; index 0 is used when nothing has been
     * saved yet.
     */
    private val palettes = listOf(
        Palette(
            bg = Color.rgb(33, 4, 11),
            bgTop = Color.rgb(90, 8, 25),
            surface = Color.rgb(51, 7, 18),
            surface2 = Color.rgb(67, 9, 26),
            stroke = Color.rgb(122, 18, 54),
            accent = Color.rgb(234, 33, 88),
            accentDark = Color.rgb(219, 6, 46),
            onAccent = Color.rgb(255, 245, 248),
            textPrimary = Color.rgb(255, 245, 248),
            textSecondary = Color.rgb(216, 162, 181),
            errorBg = Color.rgb(61, 7, 20)
        ),
        Palette(
            bg = Color.rgb(7, 14, 35),
            bgTop = Color.rgb(15, 38, 82),
            surface = Color.rgb(14, 27, 57),
            surface2 = Color.rgb(21, 40, 78),
            stroke = Color.rgb(42, 77, 133),
            accent = Color.rgb(67, 143, 255),
            accentDark = Color.rgb(35, 105, 220),
            onAccent = Color.rgb(245, 249, 255),
            textPrimary = Color.rgb(239, 245, 255),
            textSecondary = Color.rgb(160, 185, 222),
            errorBg = Color.rgb(54, 19, 35)
        ),
        Palette(
            bg = Color.rgb(5, 25, 20),
            bgTop = Color.rgb(10, 65, 48),
            surface = Color.rgb(10, 42, 33),
            surface2 = Color.rgb(15, 58, 43),
            stroke = Color.rgb(35, 105, 76),
            accent = Color.rgb(40, 190, 125),
            accentDark = Color.rgb(20, 150, 94),
            onAccent = Color.rgb(241, 255, 248),
            textPrimary = Color.rgb(238, 255, 246),
            textSecondary = Color.rgb(155, 207, 180),
            errorBg = Color.rgb(57, 25, 29)
        )
    )

    /**
     * Reads the saved index, defaulting to 0, and clamps it to the palette indices, so a stored 7
     * gives 2 and a stored -1 gives 0.
     */
    fun selected(context: Context): Int =
        context.getSharedPreferences("muui_theme", Context.MODE_PRIVATE).getInt("selected", 0)
            .coerceIn(palettes.indices)

    fun palette(context: Context): Palette = palettes[selected(context)]

    /**
     * Clamps before writing, matching selected; apply() commits asynchronously, so the write is
     * not awaited before this returns.
     */
    fun save(context: Context, index: Int) {
        context.getSharedPreferences("muui_theme", Context.MODE_PRIVATE)
            .edit()
            .putInt("selected", index.coerceIn(palettes.indices))
            .apply()
    }

    fun apply(context: Context, root: View) {
        applyTree(root, palette(context))
    }

    /**
     * MaterialButton is matched before TextView, and TextInputLayout before LinearLayout, because
     * each is a subclass of the later type; reordering the branches would send them to the generic
     * handling instead.
     */
    private fun applyTree(view: View, palette: Palette) {
        when (view) {
            is ScrollView -> {
                // Vertical gradient from bgTop at the top to bg at the bottom, with square
                // corners.
                view.background = GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(palette.bgTop, palette.bg)
                ).apply { cornerRadius = 0f }
            }
            is TextInputLayout -> {
                view.setBoxStrokeColor(palette.accent)
                view.defaultHintTextColor = ColorStateList.valueOf(palette.textSecondary)
            }
            is MaterialButton -> {
                // A positive stroke width marks an outlined button, which gets an accent outline
                // and text on a surface fill; otherwise it is a filled accent button with onAccent
                // text.
                if (view.strokeWidth > 0) {
                    view.strokeColor = ColorStateList.valueOf(palette.accent)
                    view.setTextColor(palette.accent)
                    view.backgroundTintList = ColorStateList.valueOf(palette.surface)
                } else {
                    view.backgroundTintList = ColorStateList.valueOf(palette.accent)
                    view.setTextColor(palette.onAccent)
                }
                view.iconTint = ColorStateList.valueOf(if (view.strokeWidth > 0) palette.accent else palette.onAccent)
            }
            is TextView -> {
                // Map the layout's hard-coded default colors onto the selected palette
                when (view.currentTextColor) {
                    // These literals equal the first palette's accent, textPrimary and
                    // textSecondary; only exact matches, plus pure white, are remapped, and any
                    // other text color is left as it is.
                    Color.rgb(234, 33, 88) -> view.setTextColor(palette.accent)
                    Color.rgb(255, 245, 248), Color.rgb(255, 255, 255) -> view.setTextColor(palette.textPrimary)
                    Color.rgb(216, 162, 181) -> view.setTextColor(palette.textSecondary)
                }
                // Id-specific styling runs after the color mapping, so it overrides that mapping
                // for these views.
                when (view.id) {
                    R.id.tvProvider -> {
                        view.setTextColor(palette.accent)
                        view.backgroundTintList = ColorStateList.valueOf(palette.surface2)
                    }
                    R.id.tvError -> {
                        view.setTextColor(palette.textSecondary)
                        view.backgroundTintList = ColorStateList.valueOf(palette.errorBg)
                    }
                    R.id.btnTheme -> {
                        view.setTextColor(palette.accent)
                        view.backgroundTintList = ColorStateList.valueOf(palette.surface2)
                        // btnTheme gets its own rounded drawable with a 1-pixel stroke, replacing
                        // the layout background, and is excluded from the generic tint below.
                        view.background = GradientDrawable().apply {
                            shape = GradientDrawable.RECTANGLE
                            cornerRadius = 14f
                            setColor(palette.surface2)
                            setStroke(1, palette.stroke)
                        }
                    }
                    R.id.tabDl -> view.compoundDrawableTintList = ColorStateList.valueOf(palette.textSecondary)
                    R.id.tabSkip -> {
                        // A background on tabSkip is treated as the selected state, giving an
                        // accent fill with onAccent icons; without one, the icons use
                        // textSecondary and the tint is cleared.
                        view.compoundDrawableTintList = ColorStateList.valueOf(if (view.background != null) palette.onAccent else palette.textSecondary)
                        view.backgroundTintList = if (view.background != null) ColorStateList.valueOf(palette.accent) else null
                    }
                }
                // Any other TextView with a background gets a surface2 tint, while tvError and
                // tabSkip receive the same tints set above.
                if (view.background != null && view.id != R.id.btnTheme) {
                    view.backgroundTintList = when (view.id) {
                        R.id.tvError -> ColorStateList.valueOf(palette.errorBg)
                        R.id.tabSkip -> ColorStateList.valueOf(palette.accent)
                        else -> ColorStateList.valueOf(palette.surface2)
                    }
                }
            }
            is LinearLayout -> {
                // Only LinearLayouts that already have a background are tinted; three container
                // ids use surface2 and the rest use surface.
                if (view.background != null) {
                    view.backgroundTintList = ColorStateList.valueOf(
                        when (view.id) {
                            R.id.themeHero, R.id.themeTabBar, R.id.cardResult -> palette.surface2
                            else -> palette.surface
                        }
                    )
                }
            }
        }

        // Children are styled after their parent by recursing through every ViewGroup, including
        // the ScrollView and TextInputLayout handled above.
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                applyTree(view.getChildAt(index), palette)
            }
        }
    }

    /**
     * Colors of one theme as packed ARGB ints built with Color.rgb, so all are fully opaque.
     */
    data class Palette(
        val bg: Int,
        val bgTop: Int,
        val surface: Int,
        val surface2: Int,
        val stroke: Int,
        val accent: Int,
        val accentDark: Int,
        val onAccent: Int,
        val textPrimary: Int,
        val textSecondary: Int,
        val errorBg: Int
    )
}
