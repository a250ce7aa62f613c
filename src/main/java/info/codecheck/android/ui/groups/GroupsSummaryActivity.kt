/*
 * Shows the user's product lists as a two-column grid of groups, with a fixed Favorites entry
 * first and an add tile while there is room for more lists. onCreate opens a Room database that
 * allows main-thread queries, wires the header buttons and bottom navigation, and fills the
 * GroupAdapter from createGroupItems. Every later change (creating, deleting, toggling edit mode)
 * rebuilds the adapter items from the database and calls notifyDataSetChanged. Taps come back
 * through onGroupClick: in edit mode they toggle a group's selection, otherwise onGroupSelected
 * routes by id, where 0 is Favorites, -1 is the add tile and any other id is a stored list. The
 * database handle is closed and cleared in onDestroy.
 */
package info.codecheck.android.ui.groups

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room
import app.catalog.Group
import app.catalog.GroupAdapter
import app.catalog.GroupClickListener
import com.google.android.material.bottomnavigation.BottomNavigationView
import app.ui.FontManager
import info.codecheck.android.R
import info.codecheck.android.monetization.PaywallPurchasley
import info.codecheck.android.monetization.SubscriptionManager
import info.codecheck.android.ui.BaseActivity
import info.codecheck.android.ui.FavoriteActivity
import info.codecheck.android.ui.PersonalizationSettingsActivity
import info.codecheck.android.ui.newsfeed.Model.CoreDatabase
import kotlin.random.Random
import login.LoginDialog
import app.news2.ProductList

class GroupsSummaryActivity : BaseActivity(), GroupClickListener {
    /**
     * These lateinit views are assigned in onCreate, so touching them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var topGroupContainer: View
    lateinit var groupTitle: TextView
    lateinit var groupLeaveBtn: Button
    lateinit var groupEditBtn: Button
    lateinit var groupShareBtn: ImageButton
    lateinit var groupDeleteBtn: ImageButton
    lateinit var groupBtnContainer: View
    lateinit var groupList: RecyclerView
    /**
     * Decides whether taps select groups or open them, and whether the share and delete controls
     * are visible; it is reset to false after a delete.
     */
    private var editMode = false
    /**
     * Kept so an earlier login dialog can be dismissed before a new one is shown.
     */
    private var loginDialog:LoginDialog? = null
    /**
     * Null before onCreate and after onDestroy; every DAO use goes through ?. so those calls do
     * nothing then.
     */
    private var database: CoreDatabase? = null
    private var bottomNavigation: BottomNavigationView? = null
    private fun setupBottomNavigation() {
        bottomNavigation = findViewById(R.id.navi_tabs)

        // Marks the category tab as checked so the bar highlights it while this screen is shown.
        bottomNavigation?.getMenu()?.findItem(R.id.navigation_category)?.isChecked = true

        bottomNavigation?.let {
            changeScanNavigationItem(it)
        }

        bottomNavigation?.setOnNavigationItemSelectedListener(BottomNavigationView.OnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.navigation_scan -> openScanActivity()
                R.id.navigation_newsfeed -> openMainActivity()
                R.id.navigation_category -> openRootCategoryActivity()
                R.id.navigation_profile -> openProfile()
                R.id.navigation_menu -> openMoreActivity()
            }
            // Returning true for every item, including ids not matched above, keeps the tapped
            // item shown as selected.
            true
        })
    }

    /**
     * Its items and listener are set in onCreate before it is attached to the RecyclerView.
     */
    private var groupsAdapter = GroupAdapter()

    //MARK: - Determining user interaction
    override fun onGroupClick(groupId: Int) {
        //Check adapter to check if item exists
        if (editMode) {
            // The groupId > 0 check means Favorites (0) and the add tile (-1) can never be
            // selected, so share and delete only act on stored lists; an unmatched id does
            // nothing.
            for (group in groupsAdapter.items) {
                if (groupId > 0 && group.groupId == groupId) {
                    group.isSelected = !group.isSelected
                    // The whole list is redrawn even though only one flag changed.
                    groupsAdapter.notifyDataSetChanged()
                    return
                }
            }
        }
        else {
            onGroupSelected(groupId)
        }
    }

    private fun onGroupSelected(groupId: Int) {
        //Select pre generated "Favorites" group
        if (groupId == 0) {
            // Favorites opens without a subscription check, unlike stored lists and the add tile.
            val intent = Intent(this, FavoriteActivity::class.java)
            // REORDER_TO_FRONT brings an existing instance forward instead of stacking a
            // duplicate.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
            overridePendingTransition(R.animator.no_change, R.animator.no_change)
            return
        }
        //Add new group
        else if (groupId == -1) {
            // The subscription state is checked on every tap, so a purchase made from the paywall
            // takes effect on the next tap.
            if (SubscriptionManager.instance.isSubscribed) {
                showCreateGroupDialog()
                return
            } else {
                showPremiumDialog()
                return
            }
        }
        //Selected group
        else if (SubscriptionManager.instance.isSubscribed) {
            val intent = Intent(this, GroupsDetailActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

            // The list id is passed under the key "groupID".
            intent.putExtra(
                    "groupID",
                    groupId
            )
            startActivity(intent)
            overridePendingTransition(R.animator.no_change, R.animator.no_change)
            return
        }
        else {
            showPremiumDialog()
            return
        }
    }

    fun toggleEditMode () {
        //Toggle between edit mode on / off
        editMode = !editMode
        //Update header text
        if (editMode) { groupEditBtn.setText(resources.getString(R.string.qf_comments_rate_cancel)) }
        else { groupEditBtn.setText(resources.getString(R.string.Group_Edit_Button_Title)) }
        //Update adapter with edit mode enabled
        groupsAdapter.items = createGroupItems(editMode)
        groupsAdapter.notifyDataSetChanged()
        //Update buttons
        updateButtons(editMode)
    }

    protected fun openProfile() {
        // Logged-in users go to settings; others get a login dialog.
        if (codecheckApp.isLoggedIn()) {
            val activity: Activity = getActivity()
            val intent = Intent(activity, PersonalizationSettingsActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            startActivity(intent)
            overridePendingTransition(R.animator.no_change, R.animator.no_change)
        } else {
            // Dismisses any previous login dialog so two are not stacked.
            if (loginDialog != null) {
                loginDialog?.let {
                    loginDialog?.dismiss()
                }
            }

            val activity: Activity = getActivity()
            val fm = getSupportFragmentManager()
            loginDialog = LoginDialog(activity, "Category", "navi")
            loginDialog?.show(fm, "Login")                    }
    }

    fun updateButtons(edit: Boolean) {
        groupShareBtn.visibility = if (edit) View.VISIBLE else View.GONE
        groupDeleteBtn.visibility = if (edit) View.VISIBLE else View.GONE
        // Share, delete and their container appear only in edit mode.
        groupBtnContainer.visibility = if (edit) View.VISIBLE else View.GONE
    }

    /**
     * Runs the DAO query on the calling thread, which the database allows. If the database is
     * null, the result is just Favorites plus the add tile (unless groupsOnly).
     */
    fun createGroupItems(groupsOnly: Boolean = false) : ArrayList<Group> {
        //Query the database for the stored lists
        val lists = database?.productListDao()?.getAllLists()
        //Always show favorites first
        var groups: ArrayList<Group> = arrayListOf(Group(resources.getString(R.string.favorites), R.drawable.fav_cat, 0))

        lists?.let {
            for (list in lists) {
                val groupTitle:String = list.name
                groups.add(Group(groupTitle, R.drawable.cat_ico_54802707, list.listId))
            }
        }

        //Users can have 5 lists, new list option can not be added anymore
        if (groups.size < 6 && !(groupsOnly) ) {
            val addString = resources.getString(R.string.ocr_add)
            groups.add(Group(addString, R.drawable.group_add, -1))
        }

        return groups
    }

    //MARK: - Creating Lists Logic
    fun showCreateGroupDialog() {
        // The dialog is not cancelable, so only the close or add button dismisses it.
        val dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_group_name)
        dialog.setCancelable(false)
        val dialogContainer =  dialog.findViewById<ConstraintLayout>(R.id.groupNameDialogConstrainLayout)
        // Clips the content to the container's background outline.
        dialogContainer.setClipToOutline(true)
        val titleLabel = dialog.findViewById<TextView>(R.id.groupNameDialogTitle)
        titleLabel.setTypeface(
                FontManager.getInstance().getTypeface("fonts/poppins_regular.otf", getAssets()),
                Typeface.BOLD
        )
        val subtitleLabel = dialog.findViewById<TextView>(R.id.groupNameDialogSubtitle)
        subtitleLabel.setTypeface(
                FontManager.getInstance().getTypeface("fonts/poppins_regular.otf", getAssets()),
                Typeface.BOLD
        )
        val closeButton = dialog.findViewById<Button>(R.id.groupNameDialogCloseBtn)
        val addButton = dialog.findViewById<Button>(R.id.groupNameDialogAddBtn)
        val input = dialog.findViewById<EditText>(R.id.groupNameDialogInput)

        titleLabel.setText(R.string.Group_Create_Title)
        subtitleLabel.setText(R.string.Group_Create_Info)
        addButton.setText(R.string.Group_Create_Button_Title)

        closeButton.setOnClickListener(View.OnClickListener { dialog.dismiss() })

        addButton.setOnClickListener {
            var title = input.getText().toString()

            // Only a zero-length name is replaced; whitespace-only input is stored as typed.
            if (title.isEmpty()) { title = "Empty" }

            // Random list id between 2 and 800000
            val groupID = Random.nextInt(799999) + 2
            database?.productListDao()?.insertLists(ProductList(groupID, title))
            dialog.dismiss()
            // Rebuilt without groupsOnly, so the add tile appears again while under the limit.
            groupsAdapter.items = createGroupItems()
            groupsAdapter.notifyDataSetChanged()
        }
        dialog.show()
    }

    //MARK: - Premium Dialog
    fun showPremiumDialog() {
        // Unlike the create dialog, this one uses the default dialog theme.
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_premium_feature_ingredient_lock)
        dialog.setCancelable(false)
        val dialogContainer =  dialog.findViewById<ConstraintLayout>(R.id.dialog_container)
        dialogContainer.setClipToOutline(true)
        val titleLabel = dialog.findViewById<TextView>(R.id.title)
        titleLabel.setTypeface(
                FontManager.getInstance().getTypeface("fonts/poppins_regular.otf", getAssets()),
                Typeface.BOLD
        )
        val subtitleLabel = dialog.findViewById<TextView>(R.id.textView)

        subtitleLabel.setTypeface(
                FontManager.getInstance().getTypeface("fonts/poppins_regular.otf", getAssets()),
                Typeface.BOLD
        )
        val closeButton = dialog.findViewById<ImageView>(R.id.closeDialog)
        val reloadButton = dialog.findViewById<Button>(R.id.seeMoreButton)

        titleLabel.setText(R.string.Groups_NotSubscribed_Title)
        subtitleLabel.setText(R.string.Groups_NotSubscribed_Msg)
        reloadButton.setText(R.string.Groups_NotSubscribed_Reload)

        closeButton.setOnClickListener(View.OnClickListener { dialog.dismiss() })
        reloadButton.setOnClickListener {
            // Opens the paywall for its default placement, then closes this dialog.
            startActivity( PaywallPurchasley.createIntent(applicationContext, PaywallPurchasley.defaultPlacement) )
            dialog.dismiss()
        }
        dialog.show()
    }

    //MARK: - Overrides
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_groups_summary)

        // allowMainThreadQueries lets the DAO calls in click handlers and createGroupItems run on
        // the UI thread; a new instance is built on each onCreate and closed in onDestroy.
        database = Room.databaseBuilder(applicationContext, CoreDatabase::class.java, "CoreDatabase").allowMainThreadQueries().build() as CoreDatabase

        //Setting up subview references based on resource ID's
        topGroupContainer = findViewById(R.id.topGroupContainer)
        groupTitle = findViewById(R.id.groupTitle)
        groupTitle.setText(R.string.My_Products)
        groupLeaveBtn = findViewById(R.id.groupLeaveBtn)
        // The leave button behaves like the system back action.
        groupLeaveBtn.setOnClickListener {
            onBackPressed()
        }
        groupEditBtn = findViewById(R.id.editGroup)
        groupEditBtn.setText(resources.getString(R.string.Group_Edit_Button_Title))
        groupEditBtn.setOnClickListener {
            toggleEditMode()
        }
        groupShareBtn = findViewById(R.id.shareGroupButton)
        groupShareBtn.setOnClickListener {
            // Each selected group adds its name, a dashed line, one product name per line, and a
            // closing dashed line. For example, "Snacks" with products A and B gives "Snacks\n
            // ---------------- \nA\nB\n\n ---------------- \n".
            var shareText = ""
            for (group in groupsAdapter.items) {
                if (group.isSelected) {
                    val collectedGroup = database?.productListDao()?.getListWithProducts(group.groupId)
                    val groupName:String? = collectedGroup?.productList?.name ?: ""
                    groupName?.let {
                        shareText += it + "\n ---------------- \n"
                    }

                    val products = collectedGroup?.products
                    val safe_products = products ?: ArrayList()
                    for (p in safe_products) {
                        shareText += if (p.name ?: "" != null) {
                            (p.name ?: "") + "\n"
                        }
                        else { "" }
                    }
                    shareText += "\n ---------------- \n"
                }
            }
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText)
            sendIntent.type = "text/plain"
            // If no group is selected, the chooser still opens with empty text.
            startActivity(Intent.createChooser(sendIntent, null))
        }
        groupDeleteBtn = findViewById(R.id.deleteGroupButton)
        groupDeleteBtn.setOnClickListener {
            // Delete acts only in edit mode. Each selected list is removed, then edit mode ends
            // and the list, buttons and edit label are restored to normal.
            if (editMode) {
                for (group in groupsAdapter.items) {
                    if (group.isSelected) {
                        database?.productListDao()?.deleteList(ProductList(group.groupId, group.name))
                    }
                }
                editMode = false
                groupsAdapter.items = createGroupItems()
                updateButtons(editMode)
                groupEditBtn.setText(resources.getString(R.string.Group_Edit_Button_Title))
                groupsAdapter.notifyDataSetChanged()
            }
        }
        groupBtnContainer = findViewById(R.id.groupCTAContainer)
        groupList = findViewById(R.id.groupList)
        // Shows the groups in a vertical grid with two columns.
        groupList.setLayoutManager(GridLayoutManager(this, 2,  RecyclerView.VERTICAL,false))
        //Setup TabBar
        setupBottomNavigation()
        //Load adapter with items
        groupsAdapter.items = createGroupItems()
        // Routes adapter taps to onGroupClick.
        groupsAdapter.listener = this
        //Update buttons
        updateButtons(false)
        //Attach adapter to recyclerview
        groupList.setAdapter(groupsAdapter)
        groupsAdapter.notifyDataSetChanged()
    }

    override fun onDestroy() {
        // Nulling the field after closing makes any later ?. database call a no-op instead of
        // using a closed database.
        database?.close()
        database = null
        super.onDestroy()
    }
}
