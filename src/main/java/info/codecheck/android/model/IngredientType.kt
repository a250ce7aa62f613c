/*
 * Kinds of ingredient an Ingredient can be constructed with.
 */
package info.codecheck.android.model

enum class IngredientType {
    nanoparticles,
    regular,
    palmOil,
    polymore,
    hormone,
    fish,
    microbead, dummy
}
