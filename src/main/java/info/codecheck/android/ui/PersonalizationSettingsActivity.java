/*
 * Runs the profile screen. The user edits a display name, birth year, gender and profile picture,
 * can log out or delete the account, and moves to other screens through the bottom navigation bar.
 * onCreate binds the views and wires the listeners. onStart fills the form from the current
 * session user, and onResume captures the personalization config as JSON. Edits raise change flags
 * and expand the settings adapter, which marks the form as dirty. onStop sends the flags, values
 * and config JSON to the app through launchScanFlow, but only while the adapter is expanded.
 * Picture choices go through permission checks and then the camera or the gallery, and the result
 * is stored as a file named per user in app-private storage.
 */
package info.codecheck.android.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import info.codecheck.android.R;
import info.codecheck.android.analitics.CCFirebaseAnalitycs;
import info.codecheck.android.model.CodecheckService;
import info.codecheck.android.model.ServiceException;
import info.codecheck.android.model.personalization.PersonalizationConfig;
import info.codecheck.android.monetization.SubscriptionManager;
import info.codecheck.android.ui.newlogin.LoginMethod;

import com.google.gson.Gson;
import login.LoginDialog;
import info.codecheck.android.model.SessionManager;
import info.codecheck.android.model.User;
import app.ui.FontManager;
import app.ui.LocaleHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Activity behind the profile tab; most of its state lives in the fields below and is shared by
 * the anonymous listeners created in onCreate.
 */
public class PersonalizationSettingsActivity extends BaseActivityEx2
{
    /**
     * Static, so one value is shared by every instance and read through isUnsavedChanges. onPause
     * sets it to whether the settings adapter is expanded when the activity leaves the foreground.
     */
    public static boolean unsavedChanges;
    /**
     * While true, the scroll view's global layout listener scrolls back to the top on every layout
     * pass; onStart and onResume both set it.
     */
    public boolean needsScrollReset;
    /**
     * Built once in the constructor. An AsyncTask instance can be executed only once, so logout()
     * can start it a single time per activity instance.
     */
    final AsyncTask loadAccountTask;
    boolean refreshing;
    private LoginDialog loginDialog;
    private CodecheckService account;
    private EditText nameEdit;
    private String initialLocale;
    private String displayName;
    private boolean keyboardVisible;
    private RecyclerView settingsRecycler;
    private PersonalizationAdapter settingsAdapter;
    private boolean settingsExpanded;
    private TextView logoutText;
    private TextView deleteProfileText;

    private LinearLayout femaleLayout;
    private LinearLayout maleLayout;
    private LinearLayout diversLayout;
    private boolean femaleSelected;
    private boolean maleSelected;
    private boolean diversSelected;

    private ImageView femaleImage;
    private ImageView maleImage;
    private ImageView diversImage;
    /**
     * Raised when the date picker reports a year after the first ignored changes. It is lowered by
     * confirmAge and by saveProfileSettings; isPendingSave exposes it.
     */
    private boolean pendingSave;
    private BottomNavigationView bottomNav;

    private TextView mySettingsTitle;
    private Gender gender;
    private DatePicker birthDatePicker;
    /**
     * Holds the picked or stored birth year itself, for example 1990, not a computed age; this
     * value is sent on save and logged.
     */
    private int selectedAge;
    private ExecutorService executor;
    private SharedPreferences preferences;

    private TextView birthYearText;
    private TextView doneText;
    private View bottomSeparator;
    private ImageView nameEditIcon;
    private LinearLayout editNameLayout;

    /**
     * The three change flags go to launchScanFlow unchanged. confirmAge, the gender taps and the
     * name editor action raise them, and nothing here lowers them again except the date listener,
     * which clears ageChanged.
     */
    private boolean ageChanged;
    private boolean nameChanged;
    private boolean genderChanged;
    private ImageView profilePicture;
    private LinearLayout settingsRootLayout;
    private ImageView arrowImage;
    private ImageView ccPillImage;
    private ImageView cameraIcon;
    /**
     * The request codes 4 and 5 for startActivityForResult are kept apart from the permission
     * request codes 1 and 2, so onActivityResult and onRequestPermissionsResult never mistake one
     * flow for another.
     */
    private int cameraRequestCode;
    private int galleryRequestCode;
    private NestedScrollView scrollView;
    /**
     * Gson JSON of the session's PersonalizationConfig, refreshed in each onResume and passed
     * along in saveProfileSettings.
     */
    private String configJson;
    /**
     * Counts the date-change callbacks ignored so far; see the date listener in setupDatePicker.
     */
    private int dateChangeCount;

    /**
     * Sets defaults that hold before onCreate. The shown name falls back to "Codechecker", gender
     * starts as none, and the settings section counts as not collapsed.
     */
    public PersonalizationSettingsActivity() {
        super();
        displayName = "Codechecker";
        keyboardVisible = false;
        settingsExpanded = false;
        cameraRequestCode = 4;
        galleryRequestCode = 5;
        pendingSave = false;
        gender = Gender.none;
        genderChanged = false;
        dateChangeCount = 0;
        needsScrollReset = false;
        // The background task logs the session out on the server. Its field initializer runs in
        // the constructor, before any view exists.
        loadAccountTask = new AsyncTask() {
            // Returns refreshing. It stays true when the server logout succeeds and becomes false
            // when a ServiceException is caught, in which case the error message is also shown in
            // a dialog on the UI thread.
            protected Boolean loadAccount(final Void... params) {
                PersonalizationSettingsActivity.this.refreshing = true;
                final CodecheckService logoutService = new CodecheckService(BaseActivity.codecheckApp.getSession());
                try {
                    logoutService.logout();
                } catch (final ServiceException e1) {
                    PersonalizationSettingsActivity.this.refreshing = false;
                    final String error = e1.getMessage();
                    getCurrentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(getCurrentActivity()).setMessage(error).setNeutralButton(R.string.title_cancel_btn, null).create().show();
                        }
                    });
                }
                // doInBackground below casts its Object[] to Void[] and delegates here; logout()
                // starts the task with an empty Void array.
                return PersonalizationSettingsActivity.this.refreshing;
            }

            @Override
            protected Object doInBackground(final Object[] params) {
                return this.loadAccount((Void[])params);
            }
        };
    }

    /**
     * Writes the bitmap into the app-private "imageDir" directory under the per-user name from
     * getProfilePicFileName, replacing any earlier file. getProfilePicFromInternalStorage reads
     * the same path back.
     */
    private String saveProfilePic(final Bitmap bitmap) {
        final ContextWrapper cw = new ContextWrapper(this.getApplicationContext());
        final File directory = cw.getDir("imageDir", 0);
        final File mypath = new File(directory, this.getProfilePicFileName());
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        catch (final Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fos.close();
            }
            catch (final IOException e2) {
                e2.printStackTrace();
            }
        }
        // Returns the directory path, not the file path; readers rebuild the file path from
        // getProfilePicFileName.
        return directory.getAbsolutePath();
    }
    
    /**
     * The select and deselect helpers swap the gender icon between its coloured and white drawable
     * and keep the matching selected flag in step. Callers pair one select with two deselects so
     * that at most one icon shows as chosen.
     */
    private void selectDivers() {
        this.diversImage.setImageDrawable(ContextCompat.getDrawable(this.getActivity(), R.drawable.divers));
        this.diversSelected = true;
    }
    
    private void selectFemale() {
        this.femaleImage.setImageDrawable(ContextCompat.getDrawable(this.getActivity(), R.drawable.female));
        this.femaleSelected = true;
    }
    
    private void selectMale() {
        this.maleImage.setImageDrawable(ContextCompat.getDrawable(this.getActivity(), R.drawable.male));
        this.maleSelected = true;
    }
    
    /**
     * Setter for the shared static flag; onPause also writes the field directly.
     */
    public static void setUnsavedChanges(final boolean unsavedChanges) {
        PersonalizationSettingsActivity.unsavedChanges = unsavedChanges;
    }
    
    /**
     * Installs the layout's toolbar as the action bar and puts a custom view in it. The view holds
     * a "prod" control that acts as back, which goes to the main screen, and a "profile" title,
     * with the fonts applied by setTitlesFontsInActionBar.
     */
    private void setupCustomActionBar() {
        this.setSupportActionBar((Toolbar)this.findViewById(R.id.pers_toolbar));
        final View actionBarView = this.getLayoutInflater().inflate(R.layout.personalization_custom_action_bar, null);
        final Button prodButton = (Button)actionBarView.findViewById(R.id.prod);
        final TextView prodTextView = (TextView)actionBarView.findViewById(R.id.prod);
        final TextView profileTextView = (TextView)actionBarView.findViewById(R.id.profile);
        this.setTitlesFontsInActionBar(prodTextView, profileTextView);
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            prodButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    PersonalizationSettingsActivity.this.onBackPressed();
                }
            });
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the custom view spans the whole
            // toolbar width.
            actionBar.setCustomView(actionBarView, new ActionBar.LayoutParams(-1, -2));
            // 16 is ActionBar.DISPLAY_SHOW_CUSTOM. setDisplayOptions replaces the whole option set
            // with this value.
            actionBar.setDisplayOptions(16);
            final Toolbar parent = (Toolbar)actionBarView.getParent();
            // Clears the toolbar's default content insets so the custom view starts at the left
            // edge.
            parent.setContentInsetsAbsolute(0, 0);
        }
    }
    
    /**
     * Wires the birth-year row. Tapping the year label opens the picker and shows "done". Tapping
     * "done", the recycler or the picker itself closes it through confirmAge. Must run after
     * bindViews, because every view it touches is bound there.
     */
    private void setupDatePicker() {
        // The empty click listener makes the settings root clickable, so taps on its empty space
        // are taken by it.
        this.settingsRootLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
            }
        });
        // Only whichever of the two labels is shown takes clicks.
        if (this.doneText.getVisibility() == View.VISIBLE) {
            this.doneText.setClickable(true);
            this.birthYearText.setClickable(false);
        }
        else if (this.birthYearText.getVisibility() == View.VISIBLE) {
            this.birthYearText.setClickable(true);
            this.doneText.setClickable(false);
        }
        // Opens the picker: the picker, its separator and "done" appear, and the year label hides
        // until confirmAge or the done tap brings it back.
        this.birthYearText.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                PersonalizationSettingsActivity.this.birthDatePicker.setVisibility(View.VISIBLE);
                PersonalizationSettingsActivity.this.bottomSeparator.setVisibility(View.VISIBLE);
                PersonalizationSettingsActivity.this.doneText.setVisibility(View.VISIBLE);
                PersonalizationSettingsActivity.this.birthYearText.setVisibility(View.GONE);
            }
        });
        // Hides "done" and restores the label before confirmAge, which also hides the picker and
        // commits the year.
        this.doneText.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                PersonalizationSettingsActivity.this.doneText.setVisibility(View.GONE);
                PersonalizationSettingsActivity.this.birthYearText.setVisibility(View.VISIBLE);
                PersonalizationSettingsActivity.this.confirmAge();
            }
        });
        this.settingsRecycler.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                PersonalizationSettingsActivity.this.confirmAge();
            }
        });
        // Example: a fresh activity gets changes one, two and three, which raise dateChangeCount
        // from 0 to 3. The fourth change finds 3 > 2 and stores its year. The counter is never
        // reset, so each later change is stored as well.
        this.birthDatePicker.setOnDateChangedListener(new DatePicker.OnDateChangedListener() {
            public void onDateChanged(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
                // The first three date changes are not taken as a selection
                if (PersonalizationSettingsActivity.this.dateChangeCount > 2) {
                    // Stores the year passed to the callback and shows it in the label. ageChanged
                    // is lowered here and raised again only by confirmAge, so a new year is sent
                    // as changed only once the user confirms.
                    PersonalizationSettingsActivity.this.selectedAge = year;
                    PersonalizationSettingsActivity.this.birthYearText.setText(String.valueOf(PersonalizationSettingsActivity.this.birthDatePicker.getYear()));
                    PersonalizationSettingsActivity.this.ageChanged = false;
                    PersonalizationSettingsActivity.this.pendingSave = true;
                }
                else {
                    final PersonalizationSettingsActivity this$0 = PersonalizationSettingsActivity.this;
                    ++this$0.dateChangeCount;
                }
            }
        });
        this.birthDatePicker.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                PersonalizationSettingsActivity.this.confirmAge();
            }
        });
        // Only the year is picked, so the month and day spinners are hidden
        int daySpinnerId = Resources.getSystem().getIdentifier("month", "id", "android");
        if (daySpinnerId != 0) {
            final View daySpinner = this.birthDatePicker.findViewById(daySpinnerId);
            if (daySpinner != null) {
                daySpinner.setVisibility(View.GONE);
            }
        }
        daySpinnerId = Resources.getSystem().getIdentifier("day", "id", "android");
        if (daySpinnerId != 0) {
            final View daySpinner = this.birthDatePicker.findViewById(daySpinnerId);
            if (daySpinner != null) {
                daySpinner.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows an explanation for a refused permission, with a button that opens this app's system
     * settings page. The dialog is posted to the UI thread and built only if the activity is at
     * least RESUMED when the runnable runs, so no dialog is shown over a screen that is going
     * away.
     */
    private void showPermissionRationale(final String message) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When the lifecycle check fails, the request is dropped, not deferred.
                if (PersonalizationSettingsActivity.this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    new AlertDialog.Builder(PersonalizationSettingsActivity.this).setMessage(message).setPositiveButton(R.string.settings_label, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            final Intent intent = new Intent();
                            // This action with a "package:" URI for this app's package opens the
                            // app details page in system settings, where the user can grant the
                            // permission.
                            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            final Uri uri = Uri.fromParts("package", PersonalizationSettingsActivity.this.getPackageName(), null);
                            intent.setData(uri);
                            PersonalizationSettingsActivity.this.startActivity(intent);
                        }
                    }).setNegativeButton(R.string.delivery_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.dismiss();
                        }
                    }).create().show();
                }
            }
        });
    }
    
    /**
     * Offers gallery, camera or cancel. Item indexes 0, 1 and 2 follow the order of the items
     * array, so reordering the array changes which branch runs.
     */
    private void showProfilePicDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        builder.setTitle(this.getResources().getString(R.string.pers_profile_pic_title));
        final String[] items = { this.getResources().getString(R.string.pers_profile_pic_choose_gallery), this.getResources().getString(R.string.pers_profile_pic_choose_camera), this.getResources().getString(R.string.ocr_alert_button_cancel) };
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int item) {
                switch (item) {
                    case 0: {
                        // 0 is PackageManager.PERMISSION_GRANTED. The picker opens only when both
                        // permissions are already held; otherwise requestStoragePermission asks
                        // for one read permission that depends on the SDK level.
                        if (ContextCompat.checkSelfPermission(PersonalizationSettingsActivity.this.getActivity(), "android.permission.READ_MEDIA_IMAGES") == 0 && ContextCompat.checkSelfPermission(PersonalizationSettingsActivity.this.getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
                            PersonalizationSettingsActivity.this.launchGalleryPicker();
                        }
                        else {
                            PersonalizationSettingsActivity.this.requestStoragePermission();
                        }
                        break;
                    }
                    case 1: {
                        // The camera opens only when both CAMERA and WRITE_EXTERNAL_STORAGE are
                        // granted; otherwise both are requested together under code 1.
                        if (ContextCompat.checkSelfPermission(PersonalizationSettingsActivity.this.getActivity(), "android.permission.CAMERA") == 0 && ContextCompat.checkSelfPermission(PersonalizationSettingsActivity.this.getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
                            PersonalizationSettingsActivity.this.launchCamera();
                        }
                        else {
                            PersonalizationSettingsActivity.this.requestCameraPermission();
                        }
                        break;
                    }
                    case 2: {
                        dialog.dismiss();
                        break;
                    }
                    default: {}
                }
            }
        });
        builder.show();
    }
    
    /**
     * Starts the system capture intent without an output URI; onActivityResult then reads the
     * small bitmap returned in the "data" extra.
     */
    private void launchCamera() {
        final Intent takePictureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        this.getActivity().startActivityForResult(takePictureIntent, this.cameraRequestCode);
    }
    
    /**
     * Logs "login_success" with the app's connection parameters plus app_screen=ProfileScreen.
     * onCreate calls it, so it fires each time this activity is created.
     */
    private void trackLoginSuccess() {
        final HashMap<String, String> params = this.codecheckApp.getConnectionParams();
        params.put("app_screen", "ProfileScreen");
        this.codecheckApp.logEventWithMapAndConnection("login_success", params);
    }
    
    /**
     * Does nothing when the user has no stored birth year, leaving the label and picker at their
     * layout defaults.
     */
    private void applyUserAge(final User user) {
        if (user.getBirthYear() != null) {
            this.selectedAge = user.getBirthYear();
            this.birthYearText.setText(String.valueOf(this.selectedAge));
            // Month values in DatePicker are zero-based, so month 0 is January; the year passed is
            // the stored year plus one.
            this.birthDatePicker.updateDate(this.selectedAge + 1, 0, 0);
        }
    }
    
    /**
     * Maps the stored integer to the icons by comparing it with the Gender ordinals: male 0,
     * female 1, divers 2, none 3. An integer outside these values, or a null gender, leaves the
     * icons untouched. Only the icons and selected flags change here; the gender field keeps its
     * value until the user taps.
     */
    private void applyUserGender(final User user) {
        if (user.getGender() != null) {
            final int savedGender = user.getGender();
            if (savedGender == Gender.female.ordinal()) {
                this.selectFemale();
                this.deselectMale();
                this.deselectDivers();
            }
            else if (savedGender == Gender.male.ordinal()) {
                this.selectMale();
                this.deselectFemale();
                this.deselectDivers();
            }
            else if (savedGender == Gender.divers.ordinal()) {
                this.selectDivers();
                this.deselectMale();
                this.deselectFemale();
            }
            else if (savedGender == Gender.none.ordinal()) {
                this.deselectDivers();
                this.deselectMale();
                this.deselectFemale();
            }
        }
    }
    
    /**
     * The collapsed or expanded state of the "my settings" section is kept in the app object, so
     * it survives across screens. settingsExpanded is true while the section is hidden, and each
     * arrow tap flips the visibility, the stored flag and the arrow drawable together.
     */
    private void setupSettingsToggle() {

        if (BaseActivity.codecheckApp.isMyProfileSectionVisible()) {
            this.settingsRootLayout.setVisibility(View.VISIBLE);
            this.arrowImage.setImageDrawable(this.getDrawable(R.drawable.green_arrow_up));
        } else {
            this.settingsRootLayout.setVisibility(View.GONE);
            this.settingsExpanded = true;
            this.arrowImage.setImageDrawable(this.getDrawable(R.drawable.green_arrow_down));
        }

        this.arrowImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (PersonalizationSettingsActivity.this.settingsExpanded) {
                    PersonalizationSettingsActivity.this.settingsRootLayout.setVisibility(View.VISIBLE);
                    PersonalizationSettingsActivity.this.settingsExpanded = false;
                    codecheckApp.setMyProfileSectionVisible(true);
                    PersonalizationSettingsActivity.this.arrowImage.setImageDrawable(PersonalizationSettingsActivity.this.getDrawable(R.drawable.green_arrow_up));
                }
                else {
                    PersonalizationSettingsActivity.this.settingsRootLayout.setVisibility(View.GONE);
                    codecheckApp.setMyProfileSectionVisible(false);
                    PersonalizationSettingsActivity.this.settingsExpanded = true;
                    PersonalizationSettingsActivity.this.arrowImage.setImageDrawable(PersonalizationSettingsActivity.this.getDrawable(R.drawable.green_arrow_down));
                }
            }
        });
    }
    
    /**
     * Falls back to "Codechecker" for a null or empty name. A name that contains lowercase
     * "codechecker" is also shown as "Codechecker"; for example, "codechecker_42" becomes
     * "Codechecker". The check is case-sensitive, so "Codechecker" itself contains no match and is
     * shown as stored.
     */
    private void applyUserName(final User user) {
        this.displayName = user.getName();
        if (user.getName() == null || user.getName().length() == 0) {
            this.displayName = "Codechecker";
        }
        if (this.displayName == null || !this.displayName.contains("codechecker")) {
            this.nameEdit.setText(this.displayName);
            this.nameEdit.setVisibility(View.VISIBLE);
        }
        else {
            this.nameEdit.setText("Codechecker");
            this.nameEdit.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Picks the first source available. A stored file is cropped and shown synchronously.
     * Otherwise the remote photo URI is loaded asynchronously through Glide, and failing that the
     * built-in drawable is used. Each path ends with updateProfileFrame, so the frame always
     * matches the subscription state.
     */
    private void loadProfilePicture() {
        final Bitmap saved = this.getProfilePicFromInternalStorage();
        if (saved != null) {
            final Bitmap croppedBitmap = this.getCroppedBitmap(saved);
            this.profilePicture.setImageBitmap(croppedBitmap);
            this.updateProfileFrame();
        } else if (this.getCodecheckApp().getUserProfilePhoto() != null) {
            // Glide loads the picture at a 90×90 target. The callback arrives later on the main
            // thread and may replace an image set in the meantime.
            Glide.with(this).asBitmap().load(Uri.parse(this.getCodecheckApp().getUserProfilePhoto())).into(new SimpleTarget<Bitmap>(90, 90) {
                @Override
                public void onResourceReady(final Bitmap image, final Transition<? super Bitmap> transition) {
                    final Bitmap croppedImage = PersonalizationSettingsActivity.this.getCroppedBitmap(image);
                    final ImageView imageView = new ImageView(PersonalizationSettingsActivity.this.getActivity());
                    imageView.setImageBitmap(croppedImage);
                    final Drawable drawable = imageView.getDrawable();
                    // A saturation of 1.0 is the identity matrix, so the filter leaves the colours
                    // as they are.
                    final ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(1.0f);
                    final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                    drawable.setColorFilter(filter);
                    PersonalizationSettingsActivity.this.profilePicture.setImageDrawable(drawable);
                    PersonalizationSettingsActivity.this.updateProfileFrame();
                }
            });
        } else {
            this.profilePicture.setImageResource(R.drawable.cc);
            this.updateProfileFrame();
        }
    }
    
    /**
     * Creates a fresh PersonalizationAdapter on every call, which resets its expanded (dirty)
     * state. It then fills the form only if both the app session and the SessionManager session
     * exist and carry a user.
     */
    private void populateUserData() {
        this.settingsRecycler.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        this.settingsAdapter = new PersonalizationAdapter(this);
        this.settingsRecycler.setAdapter(this.settingsAdapter);
        User user = null;
        if ((BaseActivity.codecheckApp.getSession() != null) && (SessionManager.getInstance().getCurrentSession() != null)) {
            user = SessionManager.getInstance().getCurrentSession().getUser();
        }
        if (user != null) {
            applyUserName(user);
            applyUserAge(user);
            applyUserGender(user);
            loadProfilePicture();
        }
    }
    
    /**
     * Populates the form once either way. When the session has no personalization config yet, it
     * first sleeps 600 ms on the calling thread, which from onStart is the main thread, then posts
     * populateUserData to the UI queue.
     */
    private void waitForUserThenPopulate() {
        if (this.getCodecheckApp().getSession().getPersonalizationConfig() == null) {
            try {
                Thread.sleep(600L);
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PersonalizationSettingsActivity.this.populateUserData();
                    }
                });
            }
            catch (final InterruptedException e) {
                e.printStackTrace();
            }
        }
        else {
            this.populateUserData();
        }
    }
    
    /**
     * Keys the stored picture file to the signed-in email, so accounts on one device keep separate
     * pictures. Example: an email whose hashCode is -12345 gives "-12345_profile.jpg". A null or
     * empty email maps to the shared "profile.jpg".
     */
    private String getProfilePicFileName() {
        final String email = this.codecheckApp.getUserEmailAddress();
        if (email != null && !email.isEmpty()) {
            return String.valueOf(email.hashCode()) + "_profile.jpg";
        }
        return "profile.jpg";
    }
    
    private void deselectDivers() {
        this.diversImage.setImageDrawable(ContextCompat.getDrawable(this.getActivity(), R.drawable.divers_white));
        this.diversSelected = false;
    }
    
    private void deselectFemale() {
        this.femaleImage.setImageDrawable(ContextCompat.getDrawable(this.getActivity(), R.drawable.female_white));
        this.femaleSelected = false;
    }
    
    private void deselectMale() {
        this.maleImage.setImageDrawable(ContextCompat.getDrawable(this.getActivity(), R.drawable.male_white));
        this.maleSelected = false;
    }
    
    /**
     * Asks for confirmation in a dialog built on BaseActivity.currentActivity. Only the positive
     * button runs deleteAccount; the neutral button just closes the dialog.
     */
    private void showDeleteAccountDialog() {
        final View dialogView = currentActivity.getLayoutInflater().inflate(R.layout.delete_alert_dialog, null);
        if (BaseActivity.currentActivity != null) {
            new AlertDialog.Builder(BaseActivity.currentActivity).setTitle(R.string.profile_delete_account).setView(dialogView).setNeutralButton(R.string.title_cancel_btn, null).setPositiveButton(R.string.profile_delete_dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    PersonalizationSettingsActivity.this.deleteAccount();
                }
            }).create().show();
        }
    }
    
    public static boolean isUnsavedChanges() {
        return PersonalizationSettingsActivity.unsavedChanges;
    }

    /**
     * Marks the profile item as checked and routes each tab to its opener. Returning true keeps
     * the tapped item shown as selected.
     */
    private void setupBottomNavigation() {
        this.bottomNav = (BottomNavigationView)findViewById(R.id.navi_tabs);
        this.changeScanNavigationItem(this.bottomNav);
        this.bottomNav.getMenu().findItem(R.id.navigation_profile).setChecked(true);
        this.bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(final MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.navigation_category: {
                        PersonalizationSettingsActivity.this.openRootCategoryActivity();
                        break;
                    }
                    case R.id.navigation_menu: {
                        PersonalizationSettingsActivity.this.openMoreActivity();
                        break;
                    }
                    case R.id.navigation_newsfeed: {
                        PersonalizationSettingsActivity.this.openMainActivity();
                        break;
                    }
                    case R.id.navigation_profile: {
                        PersonalizationSettingsActivity.this.openProfile();
                        break;
                    }
                    case R.id.navigation_scan: {
                        PersonalizationSettingsActivity.this.openScanActivity();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Consumes every item, including unknown ids.
                return true;
            }
        });
    }
    
    /**
     * Each gender row toggles. Tapping an unselected row selects it, clears the other two, logs
     * the value, sets gender, marks the adapter expanded (dirty) and raises genderChanged. Tapping
     * the selected row only clears its icon and collapses the adapter, which cancels the next save
     * of every pending change, and gender keeps its last value.
     */
    private void setupGenderSelection() {
        this.femaleLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (!PersonalizationSettingsActivity.this.femaleSelected) {
                    PersonalizationSettingsActivity.this.selectFemale();
                    PersonalizationSettingsActivity.this.deselectMale();
                    PersonalizationSettingsActivity.this.deselectDivers();
                    final Map<String, String> params = new HashMap<>();
                    params.put("login_method", PersonalizationSettingsActivity.this.codecheckApp.getLoginMethod());
                    params.put("profile_gender_value", "female");
                    PersonalizationSettingsActivity.this.codecheckApp.logEventWithTwoParams("more_profile_gender", "login_method", PersonalizationSettingsActivity.this.codecheckApp.getLoginMethod(), "profile_gender_value", "female");
                    PersonalizationSettingsActivity.this.gender = Gender.female;
                    PersonalizationSettingsActivity.this.settingsAdapter.setExpanded(true);
                    PersonalizationSettingsActivity.this.genderChanged = true;
                }
                else {
                    PersonalizationSettingsActivity.this.deselectFemale();
                    PersonalizationSettingsActivity.this.settingsAdapter.setExpanded(false);
                }
            }
        });
        this.maleLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (!PersonalizationSettingsActivity.this.maleSelected) {
                    PersonalizationSettingsActivity.this.selectMale();
                    PersonalizationSettingsActivity.this.deselectFemale();
                    PersonalizationSettingsActivity.this.deselectDivers();
                    final Map<String, String> params = new HashMap<>();
                    params.put("login_method", PersonalizationSettingsActivity.this.codecheckApp.getLoginMethod());
                    params.put("profile_gender_value", "male");
                    PersonalizationSettingsActivity.this.codecheckApp.logEventWithTwoParams("more_profile_gender", "login_method", PersonalizationSettingsActivity.this.codecheckApp.getLoginMethod(), "profile_gender_value", "male");
                    PersonalizationSettingsActivity.this.gender = Gender.male;
                    PersonalizationSettingsActivity.this.settingsAdapter.setExpanded(true);
                    PersonalizationSettingsActivity.this.genderChanged = true;
                }
                else {
                    PersonalizationSettingsActivity.this.deselectMale();
                    PersonalizationSettingsActivity.this.settingsAdapter.setExpanded(false);
                }
            }
        });
        this.diversLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (!PersonalizationSettingsActivity.this.diversSelected) {
                    PersonalizationSettingsActivity.this.selectDivers();
                    PersonalizationSettingsActivity.this.deselectFemale();
                    PersonalizationSettingsActivity.this.deselectMale();
                    final Map<String, String> params = new HashMap<>();
                    params.put("login_method", PersonalizationSettingsActivity.this.codecheckApp.getLoginMethod());
                    params.put("profile_gender_value", "divers");
                    PersonalizationSettingsActivity.this.codecheckApp.logEventWithTwoParams("more_profile_gender", "login_method", PersonalizationSettingsActivity.this.codecheckApp.getLoginMethod(), "profile_gender_value", "divers");
                    PersonalizationSettingsActivity.this.gender = Gender.divers;
                    PersonalizationSettingsActivity.this.settingsAdapter.setExpanded(true);
                    PersonalizationSettingsActivity.this.genderChanged = true;
                }
                else {
                    PersonalizationSettingsActivity.this.deselectDivers();
                    PersonalizationSettingsActivity.this.settingsAdapter.setExpanded(false);
                }
            }
        });
    }
    
    /**
     * Looks up the remaining views after setContentView and styles a few of them. onCreate calls
     * it before registering the scroll listener and the listeners that use these fields.
     */
    private void bindViews() {
        this.logoutText = (TextView)this.findViewById(R.id.logout);
        this.deleteProfileText = (TextView)this.findViewById(R.id.delete_profile_txt);
        this.femaleLayout = (LinearLayout)this.findViewById(R.id.female_layout);
        this.maleLayout = (LinearLayout)this.findViewById(R.id.male_layout);
        this.diversLayout = (LinearLayout)this.findViewById(R.id.divers_layout);
        this.femaleImage = (ImageView)this.findViewById(R.id.female_img);
        this.maleImage = (ImageView)this.findViewById(R.id.male_img);
        this.diversImage = (ImageView)this.findViewById(R.id.divers_img);
        this.birthYearText = (TextView)this.findViewById(R.id.pers_select_birth_year);
        this.doneText = (TextView)this.findViewById(R.id.done);
        this.bottomSeparator = this.findViewById(R.id.bottomSeparatorViewDatePicker);
        this.nameEditIcon = (ImageView)this.findViewById(R.id.name_edit_icon);
        this.editNameLayout = (LinearLayout)this.findViewById(R.id.edit_name_layout);
        this.settingsRootLayout = (LinearLayout)this.findViewById(R.id.my_settings_root_layout);
        this.arrowImage = (ImageView)this.findViewById(R.id.arrowImage);
        // Style 1 is Typeface.BOLD, applied on top of the Poppins font loaded from assets.
        this.logoutText.setTypeface(FontManager.Companion.getInstance().getTypeface("fonts/poppins_regular.otf", this.getAssets()), 1);
        // 0x8 is Paint.UNDERLINE_TEXT_FLAG; OR-ing it in underlines the year label and "done" and
        // keeps their other paint flags.
        this.birthYearText.setPaintFlags(this.birthYearText.getPaintFlags() | 0x8);
        this.doneText.setPaintFlags(this.doneText.getPaintFlags() | 0x8);
        this.scrollView = (NestedScrollView)this.findViewById(R.id.scrollView);
        this.birthDatePicker = (DatePicker)this.findViewById(R.id.date_picker);
        (this.cameraIcon = (ImageView)this.findViewById(R.id.camera)).bringToFront();
        (this.mySettingsTitle = (TextView)this.findViewById(R.id.mySettings)).setTypeface(null, Typeface.BOLD);
    }
    
    /**
     * Also assigns the preferences field that deleteAccount later edits, so this must run in
     * onCreate before any delete can start.
     */
    private void clearDeletedAccountFlag() {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = this.preferences.edit();
        // Resets the deleted-account marker on each creation of this screen. The key is spelled as
        // it stands and must match exactly wherever it is read.
        editor.putBoolean("ACOUNT_DELETED_USER", false);
        editor.apply();
    }
    
    /**
     * Tracks the keyboard and wires name editing. Every change path sets displayName, and an empty
     * field always falls back to "Codechecker".
     */
    private void setupListeners() {
        final View activityRootView = this.findViewById(R.id.rootViewFav);
        // Records on each layout pass whether the input method is accepting text; onPause uses
        // this to decide whether to commit the name.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                final InputMethodManager inputMethodManager = (InputMethodManager)PersonalizationSettingsActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager.isAcceptingText()) {
                    PersonalizationSettingsActivity.this.keyboardVisible = true;
                }
                else {
                    PersonalizationSettingsActivity.this.keyboardVisible = false;
                }
            }
        });
        // The pencil icon turns green, focuses the field, asks for the soft keyboard (flag 1 is
        // SHOW_IMPLICIT) and puts the cursor at the end of the text, or at 0 when the field is
        // empty.
        this.nameEditIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                PersonalizationSettingsActivity.this.nameEditIcon.setImageDrawable(ContextCompat.getDrawable(PersonalizationSettingsActivity.this.getActivity(), R.drawable.edit_green));
                PersonalizationSettingsActivity.this.nameEdit.requestFocus();
                final InputMethodManager inputMethodManager = (InputMethodManager)PersonalizationSettingsActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(PersonalizationSettingsActivity.this.nameEdit, 1);
                }
                PersonalizationSettingsActivity.this.nameEdit.setCursorVisible(true);
                if (PersonalizationSettingsActivity.this.nameEdit.getText().toString() != null && PersonalizationSettingsActivity.this.nameEdit.getText().length() > 0) {
                    PersonalizationSettingsActivity.this.nameEdit.setSelection(PersonalizationSettingsActivity.this.nameEdit.getText().length());
                }
                else {
                    PersonalizationSettingsActivity.this.nameEdit.setSelection(0);
                }
            }
        });
        this.editNameLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                PersonalizationSettingsActivity.this.nameEdit.requestFocus();
                PersonalizationSettingsActivity.this.nameEdit.setCursorVisible(true);
            }
        });
        // On focus gain the keyboard is requested. On focus loss it is hidden, and displayName is
        // taken from the field or reset to "Codechecker" when the field is empty.
        this.nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(final View view, final boolean b) {
                if (b) {
                    final InputMethodManager imm = (InputMethodManager)PersonalizationSettingsActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(PersonalizationSettingsActivity.this.nameEdit, 1);
                    }
                    PersonalizationSettingsActivity.this.nameEditIcon.setVisibility(View.VISIBLE);
                    PersonalizationSettingsActivity.this.nameEdit.setCursorVisible(true);
                }
                else {
                    PersonalizationSettingsActivity.this.nameEditIcon.setVisibility(View.VISIBLE);
                    final InputMethodManager imm = (InputMethodManager)PersonalizationSettingsActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    if (PersonalizationSettingsActivity.this.nameEdit.getText().toString() != null && !PersonalizationSettingsActivity.this.nameEdit.getText().toString().isEmpty()) {
                        PersonalizationSettingsActivity.this.displayName = PersonalizationSettingsActivity.this.nameEdit.getText().toString();
                        PersonalizationSettingsActivity.this.nameEdit.clearFocus();
                    }
                    else {
                        PersonalizationSettingsActivity.this.displayName = "Codechecker";
                        PersonalizationSettingsActivity.this.nameEditIcon.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // 6 is EditorInfo.IME_ACTION_DONE and 0 is IME_ACTION_UNSPECIFIED, which covers the Done
        // key and a plain Enter. Both branches mark the adapter expanded and raise nameChanged, so
        // an emptied field is saved as "Codechecker".
        this.nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                if (actionId == 6 || actionId == 0) {
                    PersonalizationSettingsActivity.this.nameEditIcon.setImageDrawable(ContextCompat.getDrawable(PersonalizationSettingsActivity.this.getActivity(), R.drawable.per_edit_white));
                    if (PersonalizationSettingsActivity.this.nameEdit.getText().toString() != null && !PersonalizationSettingsActivity.this.nameEdit.getText().toString().isEmpty()) {
                        PersonalizationSettingsActivity.this.displayName = PersonalizationSettingsActivity.this.nameEdit.getText().toString();
                        PersonalizationSettingsActivity.this.nameEdit.clearFocus();
                        PersonalizationSettingsActivity.this.settingsAdapter.setExpanded(true);
                        PersonalizationSettingsActivity.this.nameChanged = true;
                    }
                    else {
                        PersonalizationSettingsActivity.this.displayName = "Codechecker";
                        PersonalizationSettingsActivity.this.nameEditIcon.setVisibility(View.VISIBLE);
                        PersonalizationSettingsActivity.this.settingsAdapter.setExpanded(true);
                        PersonalizationSettingsActivity.this.nameChanged = true;
                    }
                    // Returning false lets the widget run its default action handling after this
                    // code.
                    return false;
                }
                return false;
            }
        });
        // Keeps displayName in step with every keystroke, so a save that happens without a Done
        // action still sends the latest text.
        this.nameEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }
            
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                if (PersonalizationSettingsActivity.this.nameEdit.getText().toString() != null && !PersonalizationSettingsActivity.this.nameEdit.getText().toString().isEmpty()) {
                    PersonalizationSettingsActivity.this.displayName = PersonalizationSettingsActivity.this.nameEdit.getText().toString();
                }
                else {
                    PersonalizationSettingsActivity.this.displayName = "Codechecker";
                }
            }
            
            public void afterTextChanged(final Editable s) {
            }
        });
    }
    
    /**
     * Checks connectivity first and offers the delete dialog only when a network is available.
     */
    private void onDeleteAccountClick(final View v) {
        if (this.account.isNetworkAvailable()) {
            this.showDeleteAccountDialog();
        }
        else {
            this.showNoInternetDialog();
        }
    }
    
    /**
     * Logs out locally and on the server, then leaves the screen. Callers must be on the main
     * thread, because it finishes the activity and opens another one.
     */
    private void logout() {
        // Runs the server logout in the background while the local session is cleared immediately
        // below; nothing waits for the task's result.
        this.loadAccountTask.execute(new Void[0]);
        SessionManager.getInstance().clearSession();
        SessionManager.getInstance().setUser(null);
        // Google sign-out runs only for Google logins. It is asynchronous, and its empty
        // completion listener ignores the outcome.
        if (this.codecheckApp.getLoginMethod().equals(LoginMethod.GOOGLE.toString())) {
            this.mGoogleSignInClient.signOut().addOnCompleteListener(this, new OnCompleteListener() {
                public void onComplete(final Task task) {
                }
            });
        }
        // Resets every stored login field of the app object to its logged-out value.
        this.codecheckApp.setUserEmailAddress(null);
        this.codecheckApp.setEmailLogin(false);
        this.codecheckApp.setSocialLogin(false);
        this.codecheckApp.setLoginMethod(LoginMethod.NONE);
        this.codecheckApp.setUserName("");
        this.codecheckApp.setLoginCategoryId(0L);
        this.codecheckApp.setUserProfilePhoto(null);
        // finish() ends this screen and onBackPressed() opens the main activity, which replaces
        // this one.
        this.finish();
        this.onBackPressed();
    }
    
    private void showNoInternetDialog() {
        new AlertDialog.Builder(getCurrentActivity()).setMessage(this.getActivity().getResources().getString(R.string.no_internet)).setNeutralButton(R.string.title_cancel_btn, null).create().show();
    }
    
    /**
     * Swaps the profile tab icon only for intents that carry logged_in=true. The remote photo is
     * used when one is set, and the no-image variant otherwise.
     */
    private void setupProfileTab() {
        final boolean isRegisteredUser = this.getIntent().getBooleanExtra("logged_in", false);
        if (isRegisteredUser) {
            if (this.codecheckApp.getUserProfilePhoto() != null) {
                this.setupGoogleImageProfileTab(this.bottomNav);
            }
            else {
                this.setupNoImageProfileTab(this.bottomNav);
            }
        }
    }

    /**
     * The rationale dialog appears when the system reports the user has refused before. Otherwise
     * CAMERA and WRITE_EXTERNAL_STORAGE are requested under code 1, which
     * onRequestPermissionsResult maps to launchCamera.
     */
    private void requestCameraPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.CAMERA")) {
            this.showPermissionRationale(this.getString(R.string.pers_pic_camera_permission_message));
        } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
        }
    }

    /**
     * Below API 33 the permission is READ_EXTERNAL_STORAGE; from 33 on it is READ_MEDIA_IMAGES.
     * Code 2 leads to launchGalleryPicker once the permission is granted.
     */
    private void requestStoragePermission() {
        String permission = Build.VERSION.SDK_INT < 33 ? "android.permission.READ_EXTERNAL_STORAGE" : "android.permission.READ_MEDIA_IMAGES";
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            this.showPermissionRationale(this.getString(R.string.pers_pic_storage_permission_message));
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, 2);
        }
    }

    /**
     * Subscribers get the pro frame and the pill badge; everyone else gets the white frame with no
     * pill. Both use CENTER_CROP.
     */
    public void updateProfileFrame() {
        if (SubscriptionManager.Companion.getInstance().isSubscribed()) {
            this.profilePicture.setBackgroundResource(R.drawable.codecheck_pro_frame);
            this.profilePicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
            this.ccPillImage.setVisibility(View.VISIBLE);
        } else {
            this.profilePicture.setBackgroundResource(R.drawable.codecheck_white_frame);
            this.profilePicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ccPillImage.setVisibility(View.GONE);
        }
    }
    
    /**
     * Opens the system picker over external image media; the chosen URI returns in
     * onActivityResult under galleryRequestCode.
     */
    public void launchGalleryPicker() {
        final Intent pickPhotoIntent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        this.getActivity().startActivityForResult(pickPhotoIntent, this.galleryRequestCode);
    }
    
    /**
     * Returns null when the per-user file does not exist or an IOException occurs. BitmapFactory
     * also returns null for content it cannot decode. The stream is closed by try-with-resources.
     */
    @Override
    public Bitmap getProfilePicFromInternalStorage() {
        Bitmap bitmap = null;
        try {
            final ContextWrapper cw = new ContextWrapper(this.getApplicationContext());
            final File directory = cw.getDir("imageDir", 0);
            final File mypath = new File(directory, this.getProfilePicFileName());
            if (!mypath.exists()) {
                return null;
            }
            try (FileInputStream fis = new FileInputStream(mypath)) {
                bitmap = BitmapFactory.decodeStream(fis);
            }
        }
        catch (final IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
    
    /**
     * Runs on a new single-thread executor, which replaces the one made in onCreate, and calls
     * isSessionValid, treating a true result as success. On success it records the deleted marker,
     * clears the session and posts logout to the main thread. On a ServiceException it posts the
     * overload dialog and records false. preferences must already be set by
     * clearDeletedAccountFlag.
     */
    public void deleteAccount() {
        this.executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean result = false;
                final CodecheckService service = new CodecheckService(BaseActivity.codecheckApp.getSession());
                try {
                    result = service.isSessionValid();
                } catch (final ServiceException e) {
                    // Dialogs must be built on the main thread, so the failure dialog is posted
                    // through the main-looper handler; result stays false and the else branch
                    // runs.
                    handler.post(() -> showServerOverloadDialog());
                }
                if (result) {
                    final SharedPreferences.Editor editor = PersonalizationSettingsActivity.this.preferences.edit();
                    editor.putBoolean("ACOUNT_DELETED_USER", true);
                    editor.apply();
                    PersonalizationSettingsActivity.this.getCodecheckApp().getSession().clear();
                    // This runs on the executor thread, so logout(), with its finish and
                    // navigation, is posted to the main thread.
                    handler.post(() -> PersonalizationSettingsActivity.this.logout());
                } else {
                    // Any false result, whether from the service or from an exception, leaves the
                    // marker at false.
                    final SharedPreferences.Editor editor = PersonalizationSettingsActivity.this.preferences.edit();
                    editor.putBoolean("ACOUNT_DELETED_USER", false);
                    editor.apply();
                }
            }
            
            private void showServerOverloadDialog() {
                new AlertDialog.Builder(getCurrentActivity())
                        .setMessage(info.codecheck.android.R.string.server_overload_title)
                        .setNeutralButton(info.codecheck.android.R.string.title_cancel_btn, null)
                        .create()
                        .show();
            }
        });
    }
    
    /**
     * Called from onStop. It lowers pendingSave, then forwards the three change flags and the
     * current values, with gender as its ordinal, to launchScanFlow. It does this only when the
     * adapter exists and is expanded, so nothing is sent after a collapse or before the form has
     * loaded.
     */
    void saveProfileSettings() {
        this.pendingSave = false;
        if (this.settingsAdapter != null && this.settingsAdapter.isExpanded()) {
            this.codecheckApp.launchScanFlow(this.ageChanged, this.genderChanged, this.nameChanged, this.selectedAge, this.gender.ordinal(), this.displayName, this.configJson);
        }
    }
    
    /**
     * -1 is RESULT_OK; a cancelled or failed pick is ignored. The gallery branch needs a non-null
     * intent, while the camera branch reads its "data" extra directly.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == -1) {
            if (requestCode == this.galleryRequestCode) {
                if (data != null) {
                    final Uri selectedImage = data.getData();
                    try {
                        final Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);
                        // Integer division shrinks each side to an eighth, so a 4000×3000 photo is
                        // stored at 500×375. Sides under 8 pixels would become 0, which
                        // createScaledBitmap rejects.
                        final Bitmap reducedBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 8, bitmap.getHeight() / 8, false);
                        this.saveProfilePic(reducedBitmap);
                        this.loadProfilePicture();
                    }
                    catch (final IOException e) {
                        e.printStackTrace();
                        Toast.makeText(this.getApplicationContext(), "Failed!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            else if (requestCode == this.cameraRequestCode) {
                // The capture intent was started without an output URI, so only the small bitmap
                // in the "data" extra is available; it is saved as is, without scaling.
                final Bitmap thumbnail = (Bitmap)data.getExtras().get("data");
                this.saveProfilePic(thumbnail);
                this.loadProfilePicture();
            }
        }
    }
    
    /**
     * Back always opens the main activity instead of popping the back stack.
     */
    @Override
    public void onBackPressed() {
        this.openMainActivity();
    }
    
    /**
     * Sets up the screen in a fixed order: layout and action bar, core views, bindViews, scroll
     * reset, Google sign-in, logout and delete handlers, analytics, navigation, then the form
     * listeners. Views must be bound before any setup method touches them.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_personalization_settings);
        this.setupCustomActionBar();
        // The first executor; deleteAccount replaces it and onStop shuts down whichever one is
        // current.
        this.executor = Executors.newSingleThreadExecutor();
        this.initialLocale = LocaleHelper.getLanguage2(this.getActivity().getApplicationContext());
        this.setTitle(R.string.more_first_item_label);
        this.account = new CodecheckService(this.codecheckApp.getSession());
        this.nameEdit = (EditText)this.findViewById(R.id.nameText);
        this.profilePicture = (ImageView)this.findViewById(R.id.profilePictureImage);
        this.ccPillImage = (ImageView)this.findViewById(R.id.cc_pill);
        this.settingsRecycler = (RecyclerView)this.findViewById(R.id.settingsRecycler);
        this.bindViews();
        // Scrolls back to the top on each layout while needsScrollReset is true, so the screen
        // opens at its top after onStart or onResume.
        this.scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if (PersonalizationSettingsActivity.this.needsScrollReset) {
                    PersonalizationSettingsActivity.this.scrollView.scrollTo(0, 0);
                }
            }
        });
        this.initializeGoogleLogin();
        this.logoutText.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (PersonalizationSettingsActivity.this.account.isNetworkAvailable()) {
                    PersonalizationSettingsActivity.this.logout();
                }
                else {
                    PersonalizationSettingsActivity.this.showNoInternetDialog();
                }
            }
        });
        // The delete handler reaches the private onDeleteAccountClick through this captured
        // reference.
        final PersonalizationSettingsActivity activity = this;
        this.deleteProfileText.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                activity.onDeleteAccountClick(v);
            }
        });
        this.codecheckApp.logConnectionEvent("more_profile_view");
        this.trackLoginSuccess();
        this.setupBottomNavigation();
        this.setupProfileTab();

        this.setupGenderSelection();
        this.setupDatePicker();
        this.setupListeners();
        this.setupSettingsToggle();
        // Must run before anything calls deleteAccount, because it is what assigns the preferences
        // field.
        this.clearDeletedAccountFlag();
        this.profilePicture.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View arg0) {
                PersonalizationSettingsActivity.this.showProfilePicDialog();
            }
        });
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Records in the static flag whether the form is dirty. When the keyboard is not showing, it
     * also commits the name field into displayName, with an empty field becoming "Codechecker".
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (this.settingsAdapter != null && this.settingsAdapter.isExpanded()) {
            PersonalizationSettingsActivity.unsavedChanges = true;
        }
        else {
            PersonalizationSettingsActivity.unsavedChanges = false;
        }
        if (!this.keyboardVisible) {
            this.nameEdit.clearFocus();
            if (this.nameEdit.getText().toString() != null && !this.nameEdit.getText().toString().isEmpty()) {
                this.displayName = this.nameEdit.getText().toString();
                this.nameEdit.clearFocus();
            }
            else {
                this.displayName = "Codechecker";
                this.nameEditIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only the first entry of grantResults is checked, so for code 1 a granted CAMERA is enough to
     * open the camera. Codes 1 and 2 come from requestCameraPermission and
     * requestStoragePermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            launchCamera();
        }
        if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            launchGalleryPicker();
        }
    }
    
    /**
     * Recreates the activity when the app language has changed since onCreate, so every string
     * reloads. It then captures the current personalization config as JSON for the next save and
     * refreshes the profile tab icon.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!LocaleHelper.getLanguage2(this.getApplicationContext()).equals(this.initialLocale)) {
            this.recreate();
        }
        this.needsScrollReset = true;
        final PersonalizationConfig config = this.getCodecheckApp().getSession().getPersonalizationConfig();
        this.configJson = new Gson().toJson(config);
        this.setupTabProfileIcon(this.bottomNav);
    }
    
    /**
     * Without a session the activity finishes, but the method still goes on to populate the form
     * and check for a review.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.needsScrollReset = true;
        if (SessionManager.getInstance().getCurrentSession() != null) {
            this.logoutText.setText(this.getText(R.string.log_out));
        }
        else {
            this.finish();
        }
        this.waitForUserThenPopulate();
        this.displayReviewIfNeeded();
    }
    
    /**
     * Saving happens in onStop, and any exception is only logged, so a failed save never crashes
     * the stop. The executor is then shut down, which lets queued work finish but accepts no new
     * tasks.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            this.saveProfileSettings();
        }
        catch (final Exception e) {
            Log.e("Codecheck", String.valueOf(e.getMessage()));
        }
        if (this.executor != null && !this.executor.isShutdown()) {
            this.executor.shutdown();
        }
    }
    
    public boolean isPendingSave() {
        return this.pendingSave;
    }
    
    @Override
    public CCFirebaseAnalitycs.CodecheckAppScreen screenName() {
        return CCFirebaseAnalitycs.CodecheckAppScreen.profile;
    }
    
    /**
     * Without a network nothing happens. A logged-in user reopens this screen, with
     * REORDER_TO_FRONT reusing an existing instance and no transition animation. Otherwise any
     * open login dialog is dismissed before a new one is shown.
     */
    protected void openProfile() {
        if (this.account.isNetworkAvailable()) {
            if (this.codecheckApp.isLoggedIn()) {
                final Intent myIntent = new Intent(this.getActivity(), PersonalizationSettingsActivity.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                this.startActivity(myIntent);
                this.overridePendingTransition(R.animator.no_change, R.animator.no_change);
            }
            else {
                if (this.loginDialog != null) {
                    this.loginDialog.dismiss();
                }
                final FragmentManager fm = this.getSupportFragmentManager();
                (this.loginDialog = new LoginDialog(this.getActivity(), "Profile", "navi")).show(fm, this.getActivity().getResources().getString(R.string.more_app_login));
            }
        }
    }
    
    /**
     * Closes the picker, shows the selected year and logs it. It then marks the adapter expanded
     * and raises ageChanged, so the year goes out with the next save in onStop.
     */
    public void confirmAge() {
        this.birthDatePicker.setVisibility(View.GONE);
        this.bottomSeparator.setVisibility(View.GONE);
        this.birthYearText.setVisibility(View.VISIBLE);
        this.birthYearText.setText(String.valueOf(this.selectedAge));
        final Map<String, String> params = new HashMap<>();
        params.put("login_method", this.codecheckApp.getLoginMethod());
        params.put("profile_age_value", String.valueOf(this.selectedAge));
        this.codecheckApp.logEventWithTwoParams("more_profile_age", "login_method", this.codecheckApp.getLoginMethod(), "profile_age_value", String.valueOf(this.selectedAge));
        this.settingsAdapter.setExpanded(true);
        this.ageChanged = true;
        this.pendingSave = false;
    }
    
    /**
     * The ordinals are the integers stored for the user and sent on save (male 0, female 1, divers
     * 2, none 3). Reordering the constants changes both the mapping in applyUserGender and the
     * values saved.
     */
    private enum Gender
    {
        male,
        female,
        divers,
        none;
    }
}
