/*
 * Shows the products of one stored product group, selected by the int "groupID" intent extra, in a
 * two-column grid, and lets the user rename, share, open or remove them. loadGroupItems is the
 * single read path. It rereads the group and, as a side effect, refreshes the title and the empty
 * hint, then returns fresh Product2 items. onResume, edit toggling, renaming and deletion assign
 * those items to the adapter and then notify it. The editMode flag decides whether a product click
 * toggles selection or opens the product page, and it also shows or hides the share and delete
 * controls. The Room database is opened in onCreate, queried on the main thread and closed in
 * onDestroy.
 */
package info.codecheck.android.ui.groups

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.catalog.Product2
import app.catalog.ProductAdapter
import app.catalog.ProductClickListener
import app.news2.ProductListCrossRef
import app.ui.FontManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import info.codecheck.android.CodecheckApplication
import info.codecheck.android.R
import info.codecheck.android.model.Product
import info.codecheck.android.ui.BaseActivity
import info.codecheck.android.ui.PersonalizationSettingsActivity
import info.codecheck.android.ui.newsfeed.Model.CoreDatabase
import info.codecheck.android.ui.product.ProductActivity
import androidx.room.Room
import login.LoginDialog

class GroupsDetailActivity : BaseActivity() , ProductClickListener {

    lateinit var topGroupContainer: View
    lateinit var groupTitle: Button
    lateinit var groupEditBtn: Button
    lateinit var groupList: RecyclerView
    lateinit var groupLeaveBtn: Button
    lateinit var groupDeleteBtn : ImageButton
    lateinit var groupShareBtn : ImageButton

    lateinit var groupBtnContainer : View
    lateinit var emptyInfo : TextView

    /**
     * Its items are replaced wholesale by loadGroupItems, so selection flags set in edit mode are
     * lost whenever the list reloads.
     */
    private val adapter = ProductAdapter()
    /**
     * Nullable so that onDestroy can drop it; every DAO call goes through ?., so after onDestroy
     * the queries produce null instead of touching a closed database.
     */
    private var database: CoreDatabase? = null

    /**
     * Stays 0 when the intent has no extras. Bundle.getInt also returns 0 when the "groupID" key
     * is missing.
     */
    private var groupId = 0

    // Edit Mode Selections
    private var editMode = false

    /**
     * Marks the category tab as current and lets changeScanNavigationItem adjust the scan tab.
     * Each tab tap is routed to its screen, and the listener returns true so the tapped item is
     * shown as selected.
     */
    private fun setupBottomNav() {
        bottomNav = findViewById(R.id.navi_tabs)

        val navigationItem = bottomNav?.menu?.findItem(R.id.navigation_category)
        navigationItem?.isChecked = true
        bottomNav?.let {
            changeScanNavigationItem(it)
        }


        bottomNav?.setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.navigation_newsfeed -> openMainActivity()
                R.id.navigation_category -> openRootCategoryActivity()
                R.id.navigation_profile -> openProfile()
                R.id.navigation_scan -> openScanActivity()
                R.id.navigation_menu -> openMoreActivity()
            }
            true
        }
    }

    private var bottomNav: BottomNavigationView? = null


    /**
     * Kept so that a repeated profile tap while logged out dismisses the earlier dialog before a
     * new one is shown.
     */
    private var loginDialog: LoginDialog? = null
    /**
     * Logged-in users go to personalization settings, brought to the front if already in the task,
     * using the no_change animators for both directions. Others get a login dialog tagged
     * "Category" and "navi".
     */
    protected fun openProfile() {
        if (codecheckApp.isLoggedIn()) {
            val intent = Intent(getActivity(), PersonalizationSettingsActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            }
            startActivity(intent)
            overridePendingTransition(R.animator.no_change, R.animator.no_change)
        } else {
            loginDialog?.let {
                it.dismiss()
            }
            loginDialog = LoginDialog(
                getActivity(),
                "Category",
                "navi"
            )
            loginDialog?.show(supportFragmentManager, "Login")
        }
    }

    /**
     * Records the EAN with the navigation helper, then asks whether to open the session's capture
     * URL for that EAN. Choosing capture opens the URL and also finishes this activity; abort only
     * closes the dialog.
     */
    fun showProductNotFound(product: Product) {
        val ean = product.ean

        codecheckApp.getNavigationHelper().addByEan(ean)

        val builder = AlertDialog.Builder(ContextThemeWrapper(this, R.style.CustomAlertTheme))

        val msg = String.format(getString(R.string.product_bar_code_not_recognized), ean)
        builder.setMessage(msg)
            .setTitle(R.string.product_not_found)
            .setCancelable(true)
            .setPositiveButton(R.string.capture) { _, _ ->
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(codecheckApp.getSession().getCaptureUrl(ean))
                    )
                )
                finish()
            }
            .setNegativeButton(R.string.abort) { _, _ -> }

        builder.create().show()
    }

    /**
     * Builds a minimal Product from the stored row, with 0 or "" for absent fields. A missing row,
     * or a row with a non-positive productId or EAN, goes to the not-found dialog. For example, a
     * row with ean null shows the dialog with 0 as the code. Otherwise the product page opens,
     * reordered to the front if it already exists.
     */
    fun openGroupItem(id: Long) {
        val dbItem = database?.productListDao()?.getProduct(id)
        val product = Product()
        product.id = dbItem?.productId ?: 0
        product.ean = dbItem?.ean ?: 0
        product.name = dbItem?.name ?: ""
        if(dbItem == null || dbItem.productId <= 0 || (dbItem.ean ?:0) <= 0){
            showProductNotFound(product)
        }
        else {
            val intent = Intent(getActivity(), ProductActivity::class.java).apply {
                putExtra("product", product)
                addFlags(
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                )
            }

                startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_groups_detail)

        // allowMainThreadQueries lets every synchronous DAO call in this class run on the UI
        // thread; without it Room throws on these calls.
        database = Room.databaseBuilder(
            applicationContext,
            CoreDatabase::class.java, "CoreDatabase"
        ).allowMainThreadQueries().build()

        topGroupContainer = findViewById(R.id.topGroupContainer)

        groupTitle = findViewById(R.id.groupTitle)
        groupTitle.setOnClickListener {
            showRenameDialog()
        }
        emptyInfo = findViewById(R.id.emptyInfo)
        emptyInfo.setText(R.string.Group_Empty)

        groupLeaveBtn = findViewById(R.id.groupLeaveBtn)
        groupLeaveBtn.setOnClickListener {
            onBackPressed()
        }

        groupEditBtn = findViewById(R.id.editGroup)
        groupEditBtn.setText(resources.getString(R.string.Group_Edit_Button_Title))
        groupEditBtn.setOnClickListener{
            toggleEditMode()
        }
        groupShareBtn = findViewById(R.id.shareGroupButton)
        // Builds plain text: the group name, a dashed separator, one product name per line, then a
        // closing separator. A group "Snacks" with products A and B gives "Snacks\n
        // ---------------- \nA\nB\n\n ---------------- \n". This button is only visible in edit
        // mode.
        groupShareBtn.setOnClickListener {
            // Share contents
            var mess = ""
            val dao = database?.productListDao()
            val listWithProducts = dao?.getListWithProducts(groupId)

            mess += listWithProducts?.productList?.name ?: ""
            mess += "\n ---------------- \n"

            // loadGroupItems is reused here only for the names; as a side effect it also rewrites
            // the title and the empty hint.
            for(product in loadGroupItems()){
                mess += product.name ?: ""
                mess += "\n"
            }
            mess += "\n ---------------- \n"

            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, mess)
                type = "text/plain"
            }

            val shareIntent = Intent.createChooser(sendIntent, null)
            startActivity(shareIntent)
        }
        groupDeleteBtn = findViewById(R.id.deleteGroupButton)
        // Acts only in edit mode. For each selected item it deletes the link between this group
        // and the item's id, which removes the item from this group only. It then leaves edit mode
        // and reloads the items.
        groupDeleteBtn.setOnClickListener {
            if(editMode){
                // Remove selected items from the list
                for(item in  adapter.items){
                    if(item.isSelected){
                        database?.productListDao()?.deleteCrossRefs(
                            ProductListCrossRef(groupId, item.id)
                        )
                    }
                }

                editMode = false
                // The reload after deleting is what drops the removed items from the grid and
                // clears the remaining selections.
                adapter.items = loadGroupItems()
                updateEditVisibility(false)
                groupEditBtn.setText(resources.getString(R.string.Group_Edit_Button_Title))
                adapter.notifyDataSetChanged()
            }
        }
        groupBtnContainer = findViewById(R.id.groupCTAContainer)

        groupList = findViewById(R.id.groupList)
        groupList.layoutManager = GridLayoutManager(this,2,RecyclerView.VERTICAL, false)

        setupBottomNav()

        // Without extras the activity finishes, but the rest of onCreate still runs and the
        // adapter is still attached.
        val extra = intent.extras
        if (extra != null) {
            // get group id
            groupId = extra.getInt("groupID")
        }
        else{
            finish()
        }

        groupList.adapter = adapter
    }

    /**
     * Reloads on every resume so that changes made on other screens appear here. It also re-sets
     * the click listener and restores the control visibility for the current editMode.
     */
    override fun onResume() {
        super.onResume()

        adapter.items = loadGroupItems()
        adapter.listener = this

        updateEditVisibility(editMode)
        adapter.notifyDataSetChanged()
    }

    override fun onDestroy() {
        database?.close()
        database = null
        super.onDestroy()
    }

    /**
     * Must run only after onCreate has bound groupTitle and emptyInfo, because it writes to both
     * and lateinit access before that throws. Each stored product becomes a Product2 with an image
     * URL that the session builds from the product's imageId.
     */
    fun loadGroupItems() : ArrayList<Product2> {
        val application = getActivity().application as CodecheckApplication
        val codecheckSession = application.getSession()
        val dao = database?.productListDao()
        val listWithProducts = dao?.getListWithProducts(groupId)

        groupTitle.text = listWithProducts?.productList?.name

        val list = ArrayList<Product2>()

        listWithProducts?.let {
            for (dbProduct  in listWithProducts.products){
                // A missing imageId becomes 0 only for the URL; the raw nullable imageId is still
                // passed to Product2.
                val id = dbProduct.imageId ?: 0L
                val product = Product2(
                    dbProduct.name,
                    dbProduct.imageId,
                    dbProduct.productId,
                    dbProduct.donut,
                    dbProduct.warningsScore,
                    codecheckSession.getImageUrl(id,1)
                )

                list.add(product)
            }
        }

        // The empty hint shows only when the group has no products, including when the group
        // itself is not found.
        emptyInfo.visibility = if(list.isEmpty()) View.VISIBLE else View.GONE

        return list
    }

    /**
     * Flips editMode and swaps the button label between the edit title and the cancel string. It
     * then reloads the items, so selections from the previous mode are cleared.
     */
    fun toggleEditMode(){
        editMode = !editMode

        if(editMode){
            groupEditBtn.text = resources.getString(R.string.qf_comments_rate_cancel)
        }
        else{
            groupEditBtn.text = resources.getString(R.string.Group_Edit_Button_Title)
        }

        adapter.items = loadGroupItems()
        adapter.notifyDataSetChanged()

        updateEditVisibility(editMode)
    }

    /**
     * Share, delete and the CTA container are always shown or hidden together.
     */
    fun updateEditVisibility(visible: Boolean){
        groupShareBtn.visibility = if(visible) View.VISIBLE else View.GONE
        groupDeleteBtn.visibility = if(visible) View.VISIBLE else View.GONE
        groupBtnContainer.visibility = if(visible) View.VISIBLE else View.GONE
    }

    /**
     * In edit mode, toggles the first adapter item with a matching id and redraws; non-positive
     * ids match nothing there. Outside edit mode the id goes to openGroupItem.
     */
    override fun onProductClick(id: Long) {
        if(editMode){
            for (item  in  adapter.items){
                if(id > 0 && item.id == id){
                    item.isSelected = !item.isSelected
                    adapter.notifyDataSetChanged()
                    break
                }
            }
        }
        else {
            openGroupItem(id)
        }
    }

    /**
     * The dialog is non-cancelable, so back presses and outside taps do not close it; only the
     * close and add buttons do. Empty input is saved as the literal name "Empty". The reload after
     * saving refreshes the title through loadGroupItems.
     */
    fun showRenameDialog(){
        val dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_group_name)
        dialog.setCancelable(false)

        // border radius for dialog
        val dialogConstrainLayout = dialog.findViewById<View>(R.id.groupNameDialogConstrainLayout) as ConstraintLayout
        // Clips the children to the layout's outline so that the rounded corners of the background
        // stay visible.
        dialogConstrainLayout.clipToOutline = true


        val dialogTitle = dialog.findViewById(R.id.groupNameDialogTitle) as TextView
        dialogTitle.setTypeface(
            FontManager.getInstance().getTypeface("fonts/poppins_regular.otf", assets),
            Typeface.BOLD
        )

        val dialogSubtitle = dialog.findViewById(R.id.groupNameDialogSubtitle) as TextView
        dialogSubtitle.setTypeface(
            FontManager.getInstance().getTypeface("fonts/poppins_regular.otf", assets),
            Typeface.BOLD
        )
        val dialogCloseBtn = dialog.findViewById(R.id.groupNameDialogCloseBtn) as Button
        val dialogAddBtn = dialog.findViewById(R.id.groupNameDialogAddBtn) as Button
        val dialogInput = dialog.findViewById(R.id.groupNameDialogInput) as EditText


        dialogTitle.setText(R.string.Group_Rename_Title)
        dialogSubtitle.setText(R.string.Group_Rename_Info)
        dialogAddBtn.setText(R.string.Group_Rename_Button_Title)

        dialogCloseBtn.setOnClickListener {
            dialog.dismiss()
        }

        dialogAddBtn.setOnClickListener {
           val text = dialogInput.text.toString()
            val newName = if(text.isEmpty()) "Empty" else text

            database?.productListDao()?.updateName(newName, groupId)

            dialog.dismiss()
            adapter.items = loadGroupItems()
            adapter.notifyDataSetChanged()
        }

        dialog.show()
    }
}
