/*
 * Builds the detail screen for one ingredient passed in the launching Intent, optionally together
 * with the product it came from. onCreate reads both extras, fills the fixed header through
 * bindHeader, then addSections appends generated views to detailsContainer in a fixed order:
 * common details, functions, problematic text and data sources. addDetailList decides for each
 * IngredientDetail which builder to use: addTextItem, addHeading, addDivider or createDetailItem.
 * Each builder either adds its view to detailsContainer or returns it for the caller to add. The
 * shared fields res, detailsContainer and the layout ids are set in onCreate before any builder
 * runs. Analytics events are sent both from onCreate and from onStart.
 */
package info.codecheck.android.ui.ingredients.detail

import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.facebook.drawee.view.SimpleDraweeView
import com.squareup.picasso.Picasso

import app.ui.FontManager
import app.ui.RatingUtils.getRatingColor
import app.ui.IngredientColors.ingredientColor
import app.ui.IngredientColors.ratingIcon

import info.codecheck.android.R
import info.codecheck.android.analitics.CCFirebaseAnalitycs
import info.codecheck.android.model.Ingredient
import info.codecheck.android.model.IngredientDetail
import info.codecheck.android.model.Product
import info.codecheck.android.ui.BaseActivity
import info.codecheck.android.util.URLSpanNoUnderline

import java.util.Locale

class IngredientDetailActivity : BaseActivity() {
    companion object {
        private val TAG = IngredientDetailActivity::class.java.simpleName
    }

    /**
     * Filled from the Intent extras in onCreate and may stay null; every reader goes through a
     * safe call or an early return.
     */
    private var ingredient: Ingredient? = null
    private var product: Product? = null
    /**
     * Set first in onCreate; every builder reads res.displayMetrics, so calling one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var res: Resources

    /**
     * All section views are appended here, so the order of the add calls is the on-screen order.
     */
    private var detailsContainer: ViewGroup? = null

    /**
     * Layout resources given to createDetailItem; they stay 0 until onCreate assigns them, so
     * bindHeader and addSections must run after that assignment.
     */
    private var commonLayoutId: Int = 0
    private var fishLayoutId: Int = 0
    private var sourceLayoutId: Int = 0

    /**
     * Incremented by addDivider and reset to 0 in onCreate, so it counts the dividers added for
     * the current screen.
     */
    private var dividerCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ingredient_detail)

        // Cached before the header and sections are built, because the builders convert dp to
        // pixels through it.
        res = resources

        val toolbar = findViewById<View>(R.id.prod_ingredient_toolbar) as Toolbar
        setSupportActionBar(toolbar)
        setUpCustomActionBar(res.getString(R.string.title_ingredients_list), true)

        dividerCount = 0

        // The "as Ingredient?" cast turns a missing extra into null, but a value of another type
        // throws ClassCastException.
        ingredient = intent.getSerializableExtra("ingredient") as Ingredient?
        product = intent.getSerializableExtra("product") as Product?

        detailsContainer = findViewById(R.id.ingredient_details_list)

        commonLayoutId = R.layout.common_detail_item
        fishLayoutId = R.layout.fish_detail_item
        sourceLayoutId = R.layout.source_detail_item

        // The fish branch of bindHeader changes the layout params of detailsContainer, so the
        // container must be looked up before this call.
        bindHeader(ingredient)
        addSections()

        // The shared parameter map is changed in place. Without a product, any entries already in
        // it stay as they are. A null product field is written as the string "null", because
        // Kotlin's toString on a nullable value gives that string.
        val connectionParams = getCodecheckApp().connectionParams
        if (product != null) {
            connectionParams["product_id"] = product?.id.toString()
            connectionParams["product_ean"] = product?.ean.toString()

            connectionParams["category_main"] = product?.rootCatName.toString()
            connectionParams["category_name"] = product?.categoryName.toString()
            connectionParams["category_id"] = product?.categoryId.toString()
        }
        // Sent whether or not a product was passed, using whatever the map holds at this point.
        getCodecheckApp().logEventWithMapAndConnection("prod_ing_detail_view", connectionParams)
    }

    override fun screenName(): CCFirebaseAnalitycs.CodecheckAppScreen = CCFirebaseAnalitycs.CodecheckAppScreen.ingredientDetail

    override fun onStart() {
        toggleFullscreenWebView(true)
        super.onStart()

        // Maps type "ci" to "cosmetic" and "en" to "food", and passes any other type through
        // unchanged; a null ingredient or type gives null.
        val prodType: String? =
            ingredient?.type?.let {
                when (it) {
                    "ci" -> "cosmetic"
                    "en" -> "food"
                    else -> ingredient?.type
                }
            }
        // This second event is sent only when a product was passed. Its key combines ean and id,
        // for example ean 4001234 and id 77 give "4001234_77".
        product?.let {
            val product_ean = productKey(it)
            BaseActivity.codecheckApp.logConnectionEventWithSixParams(
                "prod_ing_detail_view",
                "product_ean_id",
                product_ean,
                "category_id",
                product?.categoryId.toString(),
                "category_name",
                product?.categoryName ?: "",
                "ingredients_id",
                ingredient?.ingredientId ?: "0",
                "ingredients_name",
                ingredient?.title ?: "",
                "rating_type",
                prodType
            )
        }
        displayReviewIfNeeded()
    }

    /**
     * The divider is inflated against detailsContainer only to get LinearLayout params
     * (attachToRoot is false), then added by hand. Its top and bottom margins are 10dp, which is
     * 20px at density 2.0.
     */
    private fun addDivider() {
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, res.displayMetrics).toInt()
        val v = layoutInflater.inflate(R.layout.divider, detailsContainer, false)
        var lp = v.getLayoutParams() as LinearLayout.LayoutParams
        lp.setMargins(0, px, 0, px)
        v.setLayoutParams(lp)
        detailsContainer?.addView(v)

        dividerCount += 1
    }

    private fun addTitle(resource_id: Int) {
        addTextItem(resources.getText(resource_id), true, false)
    }

    /**
     * With large set, padding is 10dp on the left, top and right and a raw 18px at the bottom;
     * otherwise only the 10dp left padding is set. With ratingСolor set, the text is lowercased in
     * the default locale and checked in turn for "immer vertretbar", "noch vertretbar" and "nicht
     * vertretbar". The first match passes 100, 500 or 600 to ingredientColor. A null text becomes
     * "null" and matches none of these, so it keeps the detail_title colour.
     */
    private fun addTextItem(text: CharSequence?, large: Boolean, ratingСolor: Boolean) {
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, res.displayMetrics).toInt()
        val t = TextView(this)
        t.setText(text)
        if (large) t.setPadding(px, px, px, 18) else t.setPadding(px, 0, 0, 0)
        t.setTextColor(ContextCompat.getColor(this, R.color.detail_title))

        if (ratingСolor) {
            when {
                text.toString().lowercase(Locale.getDefault()).contains("immer vertretbar") -> {
                    t.setTextColor(ingredientColor(100, this))
                }
                text.toString().lowercase(Locale.getDefault()).contains("noch vertretbar") -> {
                    t.setTextColor(ingredientColor(500, this))
                }
                text.toString().lowercase(Locale.getDefault()).contains("nicht vertretbar") -> {
                    t.setTextColor(ingredientColor(600, this))
                }
                else -> {}
            }
        }

        detailsContainer?.addView(t)
    }

    /**
     * Resolves the string resource and hands it to addHeading with rating colouring turned off.
     */
    private fun addStyledTitle(
        id: Int,
        textSize: Int,
        typeface: String,
        showPaddingTop: Boolean,
        showPaddingBottom: Boolean,
    ) {
        val title = resources.getText(id)
        addHeading( title,textSize, typeface, showPaddingTop,showPaddingBottom, false)
    }

    private fun addPlainText(text: CharSequence?) {
        addTextItem(text, false, false)
    }

    /**
     * Builds a heading sized in sp from textSize, with the Poppins regular font loaded through
     * FontManager and the grey action-bar background. Rating colouring works as in addTextItem but
     * uses getRatingColor. With showPaddingTop true the padding is 10dp right and bottom with no
     * top; otherwise it is 10dp top and bottom with no right. The left padding is 10dp in both
     * cases.
     */
    private fun addHeading(
        text: CharSequence,
        textSize: Int,
        typeface: String,
        showPaddingTop: Boolean,
        showPaddingBottom: Boolean,
        ratingСolor: Boolean
    ) {
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, res.displayMetrics).toInt()
        val t = TextView(this)
        t.text = text
        t.setTextColor(ContextCompat.getColor(this, R.color.detail_title))
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize.toFloat())
        val fm = FontManager.getInstance()
        val tf = fm.getTypeface("fonts/poppins_regular.otf", assets)
        t.setTypeface(tf)
        t.background = ContextCompat.getDrawable(this.getActivity(), R.drawable.prod_action_bar_grey_backgrnd)

        if (ratingСolor) {
            when {
                text.toString().lowercase(Locale.getDefault()).contains("immer vertretbar") -> {
                    t.setTextColor(getRatingColor(100, this))
                }
                text.toString().lowercase(Locale.getDefault()).contains("noch vertretbar") -> {
                    t.setTextColor(getRatingColor(500, this))
                }
                text.toString().lowercase(Locale.getDefault()).contains("nicht vertretbar") -> {
                    t.setTextColor(getRatingColor(600, this))
                }
                else -> {}
            }
        }

        if (showPaddingTop)
            t.setPadding(px, 0, px, px)
        else
            t.setPadding(px, px, 0, px)

        t.setAllCaps(false)
        detailsContainer?.addView(t)
    }

    /**
     * The string is turned into a URL by the session's getImageUrl, and Picasso loads it with
     * fit() into the SimpleDraweeView. The returned view is not attached; the caller adds it.
     */
    private fun createImageItem(text: String?): View {
        val v: View = layoutInflater.inflate(R.layout.fish_image_detail_item, detailsContainer, false)
        val dI = v.findViewById<SimpleDraweeView>(R.id.detail_image)

        val uri = Uri.parse(BaseActivity.codecheckApp.getSession().getImageUrl(text))
        Picasso.get().load(uri).fit().into(dI)

        return v
    }

    /**
     * In the new design the title view is always hidden. A title together with a link becomes one
     * centred HTML link built from R.string.text_with_html, with the link filling the first slot
     * and the title the second. Otherwise the plain text is shown, or the text view is hidden. In
     * the old design the title is shown as a link or as plain text, and the body text gets
     * clickable web URLs through Linkify.
     */
    private fun createDetailItem(
        title: String?,
        text: String?,
        link: String?,
        layoutId: Int,
        removeTitleText: Boolean,
        useNewDesign: Boolean,
    ): View {
        val v: View = layoutInflater.inflate(layoutId, detailsContainer, false)
        val dT: TextView = v.findViewById(R.id.detail_title)
        val dT1: TextView = v.findViewById(R.id.detail_text)
        val dUnder = v.findViewById<View>(R.id.detail_text_underline)
        if (useNewDesign) {
            dT.visibility = View.GONE
            if (title != null && link != null) {
                val localResources = resources.getString(R.string.text_with_html);
                val htmlRaw = String.format(localResources, link, title)
                val html = Html.fromHtml(htmlRaw)
                // The underline is removed only when Html.fromHtml returns a
                // SpannableStringBuilder; any other Spanned result keeps the default underline.
                if (html is SpannableStringBuilder) {
                    URLSpanNoUnderline.replaceWithNoUnderline(html)
                }
                dT1.text = html
                dT1.movementMethod = LinkMovementMethod.getInstance()
                dT1.setLinkTextColor(resources.getColor(R.color.underline_url))
                dT1.setBackgroundResource(R.drawable.selectable_compat)
                val px = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 10f, res.displayMetrics
                ).toInt()
                dT1.setPadding(0, px, 0, px)
                dT1.setGravity(Gravity.CENTER_HORIZONTAL)
                // Measuring with both specs 0 (UNSPECIFIED) gives the natural width of the text
                // before layout, which the underline sizing below needs.
                dT1.measure(0, 0)
                dUnder.visibility = View.VISIBLE
                // Narrow the underline to the link text when it fits on screen
                val viewWidth = dT1.measuredWidth
                // Example: 300px of text with px 20 gives 340. On a 1080px-wide display the
                // underline is set to 340; if the sum reaches the display width, the underline
                // keeps its inflated width.
                val wWidth = viewWidth + px * 2
                val displayMetrics = DisplayMetrics()
                windowManager.defaultDisplay.getMetrics(displayMetrics)
                if (wWidth < displayMetrics.widthPixels) {
                    dUnder.layoutParams.width = wWidth
                }


            } else if (text != null) {
                dT1.text = text
            } else {
                dT1.visibility = View.GONE
            }
        } else {
            if (title != null) {
                if (link != null) {

                    val localResources = resources.getString(R.string.text_with_html);
                    val htmlRaw = String.format(localResources, link, title)
                    val html = Html.fromHtml(htmlRaw)
                    dT.text = html
                    dT.setMovementMethod(LinkMovementMethod.getInstance())
                    dT.setLinkTextColor(resources.getColor(R.color.underline_url))
                    dT.setBackgroundResource(R.drawable.selectable_compat)

                    val px = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 10f, res.displayMetrics
                    ).toInt()

                    dT.setPadding(0, px, 0, px)
                } else {
                    dT.text = title
                }
            } else {
                // With a null title and removeTitleText false, the title view stays visible with
                // whatever the layout supplies.
                if (removeTitleText) dT.visibility = View.GONE
            }

            if (text != null) {
                dT1.text = text
                dT1.setLinkTextColor(resources.getColor(R.color.underline_url))
                Linkify.addLinks(dT1, Linkify.WEB_URLS)
            } else {
                dT1.visibility = View.GONE
            }
        }

        // The colours are applied last, in both modes, so both views end up in the detail colours.
        // Link colours were set separately above.
        dT.setTextColor(ContextCompat.getColor(this, R.color.detail_title))
        dT1.setTextColor(ContextCompat.getColor(this, R.color.detail_text))
        return v
    }

    /**
     * Same as addDetailList with removeTitleText fixed to true.
     */
    private fun addDetails(
        ignore: HashSet<String?>?,
        replace: MutableMap<String?, String?>?,
        details: Array<out IngredientDetail?>,
        layoutId: Int,
        useNewDesign: Boolean,
    ) {
        addDetailList(ignore, replace, details, layoutId, true, useNewDesign)
    }

    /**
     * Null entries are skipped. An entry titled "image" with non-null text becomes an image item
     * built from its image field, and it is checked before the ignore filter. The remaining
     * entries are dropped if their title is in ignore, and renamed if their title is a key in
     * replace.
     */
    private fun addDetailList(
        ignore: HashSet<String?>?,
        replace: MutableMap<String?, String?>?,
        details: Array<out IngredientDetail?>,
        layoutId: Int,
        removeTitleText: Boolean,
        useNewDesign: Boolean,
    ) {
        for (detail: IngredientDetail? in details) {
            if (detail != null) {
                val rating = detail.rating
                val orig_title = detail.title
                val text = detail.text
                var title: String? = detail.title
                val link = detail.link

                // Becomes the string form of any non-null rating, so even a rating of 0 sends the
                // entry down the rated branch below.
                var rating_str = ""
                if (rating != null) {
                    rating_str += rating
                }

                if ("image" == orig_title && text != null) {
                    detailsContainer?.addView(createImageItem(detail.image))
                } else if ((ignore == null || !ignore.contains(detail.title))) {
                    if (replace != null && replace.containsKey(detail.title)) title = replace.get(title)

                    // The title comparison ignores case. Source number "4" appends a fixed
                    // attribution in parentheses to the title.
                    if ("BESCHREIBUNG".equals(title, ignoreCase = true)) {
                        if ("4" == detail.sourceNumber) {
                            title += " (Udo Pollmer)"
                        }
                    }

                    // Rated entries show their original detail.title as a colour-coded line,
                    // followed by a new-design item with an empty title and the same text and
                    // link.
                    if ("" != rating_str) {
                        addTextItem(detail.title, false, true)
                        detailsContainer?.addView(createDetailItem("", text, link, layoutId, removeTitleText, true))
                    } else if (useNewDesign) {
                        // Each new-design entry gets a divider above it unless hideSeparator is
                        // set.
                        if (!detail.hideSeparator) {
                            addDivider()
                        }
                        // When a link exists, createDetailItem already renders the title as the
                        // link text, so the plain title line is added only when there is no link.
                        if (link == null) addPlainText(title)
                        detailsContainer?.addView(createDetailItem(title, text, link, layoutId, removeTitleText, true))
                    } else {
                        detailsContainer?.addView(createDetailItem(title, text, link, layoutId, removeTitleText, false))
                    }
                }
            }// if
        }// for
    }// addDetailList

    /**
     * Scans the ingredient's details in order and returns the text of the first one whose title
     * matches exactly. It returns null when there is no ingredient or no match.
     */
    private fun findDetailText(title: String): String? {
        val ditails = ingredient?.details ?: emptyArray()
        for (detail: IngredientDetail? in ditails) {
            if (detail != null && title == detail.title) {
                return detail.text
            }
        }
        return null
    }

    private fun productKey(product: Product?): String {
        return if (product != null) {
            "${product.ean}_${product.id}"
        } else {
            ""
        }
    }

    /**
     * The common block uses the new design with no ignore set and no replace map.
     */
    private fun addCommonDetails(ingredient: Ingredient?) {
        val details = ingredient?.details ?: emptyArray()
        addDetails(null, null, details, commonLayoutId, true)
    }

    /**
     * Returns early for a null ingredient, leaving the header views as inflated. The icon comes
     * from ratingScore, with null treated as 0. For type "fish" the container gets margins of 8dp
     * top, 24dp right and 70dp bottom. The title is then built from the "labeling" and "subtitle"
     * details: "Herring" and "North Sea" give "Herring (North Sea)". Without a subtitle the
     * labeling alone is used, and that may be null. Other types use the ingredient title.
     */
    private fun bindHeader(ingredient: Ingredient?) {
        ingredient ?: return
        val ii = findViewById<ImageView>(R.id.icon)
        ii.setImageResource(ratingIcon(ingredient.ratingScore ?: 0))

        val it = findViewById<TextView>(R.id.text_title)
        val st = findViewById<TextView>(R.id.sub_text_view)
        if ("fish" == ingredient.type) {
            val lp = detailsContainer?.layoutParams as LinearLayout.LayoutParams
            val top = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, res.displayMetrics).toInt()
            val right = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, res.displayMetrics).toInt()
            lp.setMargins(
                0,
                top,
                right,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70f, res.displayMetrics).toInt()
            )
            detailsContainer?.layoutParams = lp

            val labeling = findDetailText("labeling")
            val subtitle = findDetailText("subtitle")
            if (labeling != null && subtitle != null) {
                it.text = "$labeling ($subtitle)"
            } else {
                it.text = labeling
            }
        } else {
            it.text = ingredient.title
        }

        st.text = ingredient.headline
    }

    /**
     * Sections are appended in this fixed order. Functions appear only when the array is
     * non-empty, rendered in the old design with a divider after them. The problematic block is a
     * single untitled item followed by a divider. Data sources, when non-empty, get a 14sp heading
     * and the source layout, with title views kept and no trailing divider.
     */
    private fun addSections() {
        addCommonDetails(ingredient)
        if (ingredient?.functions != null) {
            val numFunctions = ingredient?.functions?.size ?: 0
            if (numFunctions > 0) {
                addTitle(R.string.ingredient_details_title_functions)
                val functions = ingredient?.functions ?: emptyArray()
                addDetails(null, null, functions, commonLayoutId, false)
                addDivider()
            }
        }
        if (ingredient?.problematic != null) {
            addTitle(R.string.ingredient_details_title_problematic)
            detailsContainer?.addView(
                createDetailItem(
                    null,
                    ingredient?.problematic?.text,
                    ingredient?.problematic?.link,
                    commonLayoutId,
                    true,
                    false
                )
            )
            addDivider()
        }
        if (ingredient?.datasource != null) {
            val numSources = ingredient?.datasource?.size ?: 0
            if (numSources > 0) {
                addStyledTitle(R.string.ingredient_details_title_data_sources, 14, "fonts/poppins_regular.otf", false, true)
                val datasources = ingredient?.datasource ?: emptyArray()
                addDetailList(null, null, datasources, sourceLayoutId, false, false)
            }
        }
    }

}// class Activity
