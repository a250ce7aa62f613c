/*
 * Builds a flat list of settings sections and their items for a RecyclerView, reading the config
 * from the app session, sorting sections by a fixed rank and listing a section's items only while
 * its state saved in default SharedPreferences is open. getItemViewType turns each entry into a
 * numeric view type based on the section identifier or item type, and onCreateViewHolder inflates
 * the layout for that code. The nested view holder then fills the row. Expanding or collapsing a
 * section inserts or removes its items directly in the shared list, saves the new state and
 * refreshes every row. Switch and arrow changes write into the item's current value, set the
 * adapter's expanded flag and log an analytics event. The activity sits in a static field that the
 * holder reads through getActivity.
 */
package info.codecheck.android.ui;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.picasso.Picasso;

import info.codecheck.android.R;
import info.codecheck.android.model.personalization.PersonalizationConfig;
import info.codecheck.android.model.personalization.PersonalizationItem;
import info.codecheck.android.model.personalization.PersonalizationSection;
import info.codecheck.android.model.personalization.PersonalizationValue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Raw-typed adapter whose items list mixes PersonalizationSection and PersonalizationItem objects,
 * so every reader dispatches on the runtime type.
 */
public class PersonalizationAdapter extends RecyclerView.Adapter
{
    /**
     * Created from the activity in the constructor and used only by onCreateViewHolder.
     */
    final private LayoutInflater inflater;

    private RecyclerView recyclerView;

    /**
     * Static, so every adapter and holder shares it; building a new adapter replaces the activity
     * that all existing holders see through getActivity.
     */
    private static BaseActivity currentActivity;
    /**
     * Starts false and is set to true by every value change handler in the holder; callers read it
     * through isExpanded.
     */
    private boolean allExpanded;
    /**
     * Order matters: each section header is followed directly by its items when open, and the
     * holder's expand and collapse code relies on that layout to compute indices.
     */
    private List items;

    /**
     * currentActivity must be assigned before buildItems, because buildItems reaches the session
     * through it.
     */
    public PersonalizationAdapter(final BaseActivity current_activity)
    {
        inflater = LayoutInflater.from(current_activity);
        currentActivity = current_activity;
        allExpanded = false;
        buildItems();
    }

    /**
     * Rank used by the sort in buildItems; known identifiers get 1 to 5 and any other gets 0, so
     * unknown sections sort ahead of all known ones. For example, lifestyle (1) against nutrition
     * (5) gives 1 - 5 = -4, so lifestyle comes first.
     */
    private int sectionSettingOrder(PersonalizationSection section)
    {
        String id = section.getIdentifier();
        if (id.equals("id_section_lifestyle"))
        {
            return 1;
        }
        if (id.equals("id_section_pers_circle"))
        {
            return 2;
        }
        if (id.equals("id_section_environ"))
        {
            return 3;
        }
        if (id.equals("id_section_health"))
        {
            return 4;
        }
        if (id.equals("id_section_nutrition"))
        {
            return 5;
        }

        return 0;
    }

    /**
     * Picks the row layout code for an item from its type: 5 is the environment layout, 4 the
     * health layout, 6 the nutrition layout, and every other type, or a non-item, gets 3, the
     * plain item row.
     */
    private int itemViewType(Object item)
    {
        if (item instanceof PersonalizationItem)
        {
            String id = ((PersonalizationItem) item).getType();
            switch (id)
            {
                case "palmOil":
                case "silicone":
                case "microbeads":
                    return 5;
                case "nanoparticles":
                case "hormonal":
                case "parfumes":
                case "aluminium":
                    return 4;
                case "sugar":
                case "fat":
                case "salt":
                case "saturatedFat":
                    return 6;
                default:
                    return 3;
            }
        }
        return 3;
    }

    /**
     * Section layout code, with identifiers compared ignoring case: 7 for the nutrition section
     * layout, 8 for the rating circle warning layout, 1 for the plain section row.
     */
    private int sectionViewType(Object item)
    {
        if (item instanceof PersonalizationSection)
        {
            String id = ((PersonalizationSection) item).getIdentifier();
            if (id.equalsIgnoreCase("id_section_nutrition"))
            {
                return 7;
            }
            if (id.equalsIgnoreCase("id_section_pers_circle"))
            {
                return 8;
            }
        }
        return 1;
    }

    private void buildItems()
    {
        // The list is reset before the null checks, so a missing config or section list leaves an
        // empty list and getItemCount returns 0.
        items = new ArrayList();
        PersonalizationConfig holder = currentActivity.getCodecheckApp().getSession().getPersonalizationConfig();
        if (holder == null)
        {
            return;
        }
        if (holder.getSections() == null)
        {
            return;
        }
        List sections = holder.getSections();
        // Sorts the list returned by getSections in place; subtracting ranks cannot overflow
        // because they lie between 0 and 5.
        sections.sort(new Comparator<PersonalizationSection>()
        {
            @Override public int compare(PersonalizationSection o1, PersonalizationSection o2)
            {
                return sectionSettingOrder(o1) - sectionSettingOrder(o2);
            }
        });
        Iterator i = sections.iterator();
        while (i.hasNext())
        {
            PersonalizationSection nextSection = (PersonalizationSection) i.next();
            items.add(nextSection);
            // items of a section are only listed while its saved state is open
            if ((nextSection.getItems() != null)
              && (getSectionState(nextSection.getIdentifier())
                                             .equalsIgnoreCase(SectionState.OPEN.toString())))
            {
                // getSectionState falls back to OPEN, so a section whose state was never saved
                // starts out expanded.
                Iterator k = nextSection.getItems().iterator();
                while (k.hasNext())
                {
                    PersonalizationItem nextItem = (PersonalizationItem) k.next();
                    items.add(nextItem);
                    // The expanded flag is only set inside this loop, so a section with an empty
                    // item list keeps whatever flag it already had.
                    nextSection.setSectionExpanded(true);
                }
            }
        }
    }

    /**
     * Stored in preferences by name; for an enum without an override, toString and name return the
     * same text, so the comparison in buildItems matches what saveSectionState writes.
     */
    enum SectionState
    {
        OPEN, CLOSE
    }

    /**
     * One holder class serves every layout code; views looked up by id are null when the inflated
     * layout lacks them, which is why some uses are guarded.
     */
    public static class PersonalizationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        /**
         * Click on the whole row: when the shared activity is the settings screen and has a save
         * pending, it asks it to confirm the age.
         */
        @Override public void onClick(View view)
        {
            if (PersonalizationAdapter.getActivity() instanceof PersonalizationSettingsActivity)
            {
                if (((PersonalizationSettingsActivity) PersonalizationAdapter.getActivity()).isPendingSave())
                {
                    ((PersonalizationSettingsActivity) PersonalizationAdapter.getActivity()).confirmAge();
                }
            }
        }

        /**
         * Back reference used to reach the shared items list and to call setExpanded and
         * notifyDataSetChanged.
         */
        private PersonalizationAdapter adapter;

        private View rowView;
        private View bottomSeparator;
        /**
         * Looked up once per inflated view; on item layouts the section-only views stay null.
         */
        private ImageView arrowImage;
        private ImageView infoIcon;
        private ImageView sectionIcon;
        private TextView sectionInfoText;
        private TextView sectionSubHeaderMsg;
        private LinearLayout sectionSubHeaderLayout;
        private RelativeLayout headerLayout;

        /**
         * Registers the holder itself as the row's click listener, which drives the onClick above.
         */
        public PersonalizationViewHolder(PersonalizationAdapter adapter, View rowView)
        {
            super(rowView);
            rowView.setOnClickListener(this);
            this.rowView = rowView;
            this.adapter = adapter;
            bottomSeparator = rowView.findViewById(R.id.bottomSeparatorView);
            arrowImage = (ImageView) rowView.findViewById(R.id.arrowImage);
            infoIcon = (ImageView) rowView.findViewById(R.id.info_icon);
            sectionIcon = (ImageView) rowView.findViewById(R.id.section_icon);
            sectionInfoText = (TextView) rowView.findViewById(R.id.sectionInfoText);
            sectionSubHeaderLayout = (LinearLayout) rowView.findViewById(R.id.section_sub_header_layout);
            headerLayout = (RelativeLayout) rowView.findViewById(R.id.header_layout);
        }



        /**
         * Fills the row for the entry at position by its runtime type. Click listeners capture
         * this position, and they stay current because expand and collapse call
         * notifyDataSetChanged, which rebinds every row.
         */
        public void bind(int position)
        {
            Object item = adapter.items.get(position);
            if (item instanceof PersonalizationSection)
            {
                final PersonalizationSection section = (PersonalizationSection) item;
                TextView titleText = (TextView) rowView.findViewById(R.id.titleText);
                // Looked up on each bind rather than in the constructor.
                sectionSubHeaderMsg = (TextView) rowView.findViewById(R.id.section_sub_header_msg);

                setSectionTitle(section, titleText);
                setSubHeaderText(section, sectionSubHeaderLayout, sectionSubHeaderMsg);

                // The arrow points up while the section's items are listed and down otherwise.
                if (section.isSectionExpanded())
                {
                    arrowImage.setImageDrawable(
                      PersonalizationAdapter.getActivity().getDrawable(R.drawable.green_arrow_up));
                }
                else
                {
                    arrowImage.setImageDrawable(
                      PersonalizationAdapter.getActivity().getDrawable(R.drawable.green_arrow_down));
                }

                // Sections without a description show only their own icon, with no arrow or info
                // icon, and their info state is reset. Sections with a description show both
                // controls, hide the icon, and get a 32dp start indent on the title.
                if (section.getDescription() == null || section.getDescription().length() == 0)
                {
                    section.setSectionInfoExpanded(false);
                    arrowImage.setVisibility(View.GONE);
                    infoIcon.setVisibility(View.GONE);
                    setSectionIcon(section);
                    sectionIcon.setVisibility(View.VISIBLE);
                }
                else
                {
                    arrowImage.setVisibility(View.VISIBLE);
                    infoIcon.setVisibility(View.VISIBLE);
                    if (sectionIcon != null)
                    {
                        sectionIcon.setVisibility(View.GONE);
                    }
                    applyIndent(titleText);
                }

                // Listeners are replaced on every bind, so a recycled row acts on the section it
                // now shows.
                infoIcon.setOnClickListener(new View.OnClickListener()
                {
                    @Override public void onClick(View v)
                    {
                        handleSectionInfoClick(section);
                    }
                });

                // Toggles the section's items, then closes any open info text so the info flag and
                // the view stay in step.
                arrowImage.setOnClickListener(new View.OnClickListener()
                {
                    @Override public void onClick(View v)
                    {

                        if (section.isSectionExpanded())
                        {
                            collapseSectionOf(position, section);
                        }
                        else
                        {
                            expandSectionOf(position, section);
                        }

                        if (section.isSectionInfoExpanded())
                        {
                            sectionInfoText.setVisibility(View.GONE);
                            section.setSectionInfoExpanded(false);
                        }
                    }
                });

                // The header area repeats the arrow's toggle so the whole header is clickable.
                headerLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override public void onClick(View v)
                    {
                        if (section.isSectionExpanded())
                        {
                            collapseSectionOf(position, section);
                        }
                        else
                        {
                            expandSectionOf(position, section);
                        }
                        if (section.isSectionInfoExpanded())
                        {
                            sectionInfoText.setVisibility(View.GONE);
                            section.setSectionInfoExpanded(false);
                        }
                    }
                });
            }
            else if (item instanceof PersonalizationItem)
            {
                PersonalizationItem innerItem = (PersonalizationItem) item;
                TextView itemTitle = (TextView) rowView.findViewById(R.id.titleText);
                final SimpleDraweeView itemImage = (SimpleDraweeView) rowView.findViewById(R.id.item_image);
                itemTitle.setText(innerItem.getName());
                // Icon URL is built by the session from the screen density and the item's icon
                // reference; Picasso shows the placeholder until the image loads and scales it to
                // fit the view.
                String iconPath = BaseActivity.codecheckApp.getSession()
                                           .getImageUrl(BaseActivity.codecheckApp.getResources().getDisplayMetrics().density,
                                             innerItem.getIcon());
                Picasso.get().load(iconPath).placeholder(R.drawable.gluten_free).fit().into(itemImage);
                // Controls and analytics are bound only when the item has a current value with a
                // name, since every control reads that name.
                if (innerItem.getCurrentValue() != null)
                {
                    if (innerItem.getCurrentValue().getName() != null)
                    {
                        ((PersonalizationSettingsActivity) PersonalizationAdapter.getActivity()).needsScrollReset = false;
                        bindItemControls(innerItem);

                        if (innerItem.getName() != null
                          && BaseActivity.codecheckApp != null
                          && BaseActivity.codecheckApp.getAnalytics() != null)
                        {
                            // Records the chosen value name as an analytics user property keyed by
                            // the item name.
                            BaseActivity.codecheckApp.getAnalytics()
                                                     .setUserProperty(innerItem.getName(),
                                                       innerItem.getCurrentValue().getName());
                        }
                    }
                }
            }
            else if (item instanceof PersonalizationValue)
            {
                PersonalizationValue value = (PersonalizationValue) item;
                TextView titleText = (TextView) rowView.findViewById(R.id.titleText);
                titleText.setText(value.getName());
            }
            else
            {
                // Any other entry is treated as a plain String title.
                String titleTxt = (String) item;
                TextView titleText = (TextView) rowView.findViewById(R.id.titleText);
                titleText.setText(titleTxt);
            }
        }

        /**
         * Chooses the controls by item type: nutrient types get left and right arrows, lifestyle
         * types the lifestyle switch, and environment or health types the other switch. Unknown
         * types get no controls.
         */
        private void bindItemControls(PersonalizationItem item)
        {
            switch (item.getType())
            {
                case "sugar":
                case "salt":
                case "fat":
                case "saturatedFat":
                    bindArrowValue(item);
                    break;
                case "gluten":
                case "lactose":
                case "vegetarian":
                case "vegan":
                    bindLifestyleSwitch(item);
                    break;
                case "parfumes":
                case "nanoparticles":
                case "silicone":
                case "hormonal":
                case "microbeads":
                case "aluminium":
                case "palmOil":
                    bindSwitchValue(item);
                    break;
                default:
                    break;
            }
        }

        private void bindLifestyleSwitch(final PersonalizationItem item)
        {
            final Switch valueText = (Switch) rowView.findViewById(R.id.valueText_lifestyle);
            // The listener is removed before setChecked so that restoring the saved state on bind
            // does not run the handler, which would change the value and log an event.
            valueText.setOnCheckedChangeListener(null);
            valueText.setChecked((isLifestyleOn(item.getCurrentValue().getName())));
            valueText.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(final CompoundButton compoundButton, boolean isChecked)
                {
                    if (isChecked)
                    {
                        valueText.setChecked(true);
                        // The existing current value object is changed in place: checked writes
                        // value 6 and the "on" string as its name, unchecked writes 0 and the
                        // "off" string.
                        PersonalizationValue newVal = item.getCurrentValue();
                        newVal.setValue(6);
                        newVal.setName(PersonalizationAdapter.getActivity()
                                                             .getResources()
                                                             .getString(R.string.pers_lifeytle_on));
                        item.setCurrentValue(newVal);
                    }
                    else
                    {
                        valueText.setChecked(false);
                        PersonalizationValue newVal = item.getCurrentValue();
                        newVal.setValue(0);
                        newVal.setName(PersonalizationAdapter.getActivity()
                                                             .getResources()
                                                             .getString(R.string.pers_lifeytle_off));
                        item.setCurrentValue(newVal);
                    }
                    adapter.setExpanded(true);

                    PersonalizationAdapter.logProfileChange(item);
                }
            });
        }

        private void bindSwitchValue(final PersonalizationItem item)
        {
            final Switch valueText = (Switch) rowView.findViewById(R.id.valueText);
            // Detached for the same reason as the lifestyle switch, so setting the state on bind
            // does not trigger a change.
            valueText.setOnCheckedChangeListener(null);
            valueText.setChecked((isEnvironmentHealthOn(item.getCurrentValue().getName())));
            valueText.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(final CompoundButton compoundButton, boolean isChecked)
                {
                    if (isChecked)
                    {
                        valueText.setChecked(true);
                        // Checked stores value 1 with the "on" string and unchecked stores 0 with
                        // the "off" string, both written into the current value object in place.
                        PersonalizationValue newVal = item.getCurrentValue();
                        newVal.setValue(1);
                        newVal.setName(PersonalizationAdapter.getActivity()
                                                             .getResources()
                                                             .getString(R.string.pers_environment_health_on));
                        item.setCurrentValue(newVal);
                    }
                    else
                    {
                        valueText.setChecked(false);
                        PersonalizationValue newVal = item.getCurrentValue();
                        newVal.setValue(0);
                        newVal.setName(PersonalizationAdapter.getActivity()
                                                             .getResources()
                                                             .getString(R.string.pers_environment_health_off));
                        item.setCurrentValue(newVal);
                    }
                    adapter.setExpanded(true);

                    PersonalizationAdapter.logProfileChange(item);
                }
            });
        }

        /**
         * Arrow stepping through item.getValues(): the current position is found by matching
         * numeric values. For values 0,1,2 and current 1, pos is 1; right moves to index 2, and a
         * second right click does nothing because 2 equals size - 1. If the current value is not
         * in the list, pos is -1 and neither arrow acts.
         */
        private void bindArrowValue(final PersonalizationItem item)
        {
            ImageView rightArrow = (ImageView) rowView.findViewById(R.id.right_arrow);
            ImageView leftArrow = (ImageView) rowView.findViewById(R.id.left_arrow);
            final TextView valueText = (TextView) rowView.findViewById(R.id.valueText);
            valueText.setText(getDisplayValue(item, item.getCurrentValue().getName()));
            rightArrow.setOnClickListener(new View.OnClickListener()
            {
                @Override public void onClick(View v)
                {
                    PersonalizationValue tmpVal = item.getCurrentValue();
                    if (tmpVal == null)
                    {
                        return;
                    }
                    int pos = findValueIndex(item, tmpVal);
                    if (pos >= 0 && pos < item.getValues().size() - 1)
                    {
                        int valueUpdate = pos + 1;
                        // The new current value is a fresh object holding the list entry's numeric
                        // value and the display text, which may be the replacement string rather
                        // than the list entry's own name.
                        String text =
                          itemValueText(item, item.getValues().get(valueUpdate).getName(), pos + 1);
                        valueUpdate = item.getValues().get(valueUpdate).getValue();
                        valueText.setText(text);
                        PersonalizationValue newVal = new PersonalizationValue();
                        newVal.setValue(valueUpdate);
                        newVal.setName(text);
                        item.setCurrentValue(newVal);
                        adapter.setExpanded(true);

                        PersonalizationAdapter.logProfileChange(item);
                    }
                }
            });
            leftArrow.setOnClickListener(new View.OnClickListener()
            {
                @Override public void onClick(View v)
                {
                    PersonalizationValue tmpVal = item.getCurrentValue();
                    if (tmpVal == null)
                    {
                        return;
                    }
                    int pos = findValueIndex(item, tmpVal);
                    // Left steps only while pos is above 0, so index 0 is the lower end.
                    if (pos > 0)
                    {
                        int valueUpdate = pos - 1;
                        String text = itemValueText(item, item.getValues().get(valueUpdate).getName(), pos - 1);
                        valueUpdate = item.getValues().get(valueUpdate).getValue();
                        valueText.setText(text);
                        PersonalizationValue newVal = new PersonalizationValue();
                        newVal.setValue(valueUpdate);
                        newVal.setName(text);
                        item.setCurrentValue(newVal);
                        adapter.setExpanded(true);

                        PersonalizationAdapter.logProfileChange(item);
                    }
                }
            });
        }

        /**
         * Returns the index of the first entry whose numeric value equals the current one, or -1
         * if none matches; when values repeat, the earliest one wins.
         */
        private int findValueIndex(final PersonalizationItem item, PersonalizationValue tmpVal)
        {
            for (int pos = 0; pos < item.getValues().size(); pos++)
            {
                if (item.getValues().get(pos).getValue() == tmpVal.getValue())
                {
                    return pos;
                }
            }
            return -1;
        }

        /**
         * Shows the replacement string when the given value equals the original nutrition text
         * ignoring case; otherwise it shows the current value's name, which is the same string
         * passed in by the only caller.
         */
        private String getDisplayValue(PersonalizationItem item, String value)
        {
            if (value.equalsIgnoreCase(
              PersonalizationAdapter.getActivity().getString(R.string.pers_nutri_value_text_original)))
            {
                return PersonalizationAdapter.getActivity().getString(R.string.pers_nutri_value_text_replace);
            }
            else
            {
                return item.getCurrentValue().getName();
            }
        }

        /**
         * Same substitution as getDisplayValue, but for a non-matching value it reads the name at
         * pos from the values list.
         */
        private String itemValueText(PersonalizationItem item, String value, int pos)
        {
            if (value.equalsIgnoreCase(
              PersonalizationAdapter.getActivity().getString(R.string.pers_nutri_value_text_original)))
            {
                return PersonalizationAdapter.getActivity().getString(R.string.pers_nutri_value_text_replace);
            }
            return item.getValues().get(pos).getName();
        }

        /**
         * True for the "on" or "medium" strings, ignoring case; the "off" string and any
         * unrecognized name both give false.
         */
        private boolean isEnvironmentHealthOn(String value)
        {
            if (value.equalsIgnoreCase(
              PersonalizationAdapter.getActivity().getString(R.string.pers_environment_health_on))
              || value.equalsIgnoreCase(
              PersonalizationAdapter.getActivity().getString(R.string.pers_environment_health_medium)))
            {
                return true;
            }
            else if (value.equalsIgnoreCase(
              PersonalizationAdapter.getActivity().getString(R.string.pers_environment_health_off)))
            {
                return false;
            }
            return false;
        }

        /**
         * True only for the lifestyle "on" string, ignoring case; every other name, including
         * "off", gives false.
         */
        private boolean isLifestyleOn(String value)
        {
            if (value.equalsIgnoreCase(PersonalizationAdapter.getActivity().getString(R.string.pers_lifeytle_on)))
            {
                return true;
            }
            else if (value.equalsIgnoreCase(PersonalizationAdapter.getActivity().getString(R.string.pers_lifeytle_off)))
            {
                return false;
            }
            return false;
        }

        /**
         * Four known identifiers get localized titles, and any other section shows the name from
         * its config; the title is always made bold.
         */
        private void setSectionTitle(PersonalizationSection section, TextView titleText)
        {
            titleText.setTypeface(null, Typeface.BOLD);

            if (section.getIdentifier().equalsIgnoreCase("id_section_lifestyle"))
            {
                titleText.setText(
                  PersonalizationAdapter.getActivity().getResources().getString(R.string.per_lifestyle_section));
            }
            else if (section.getIdentifier().equalsIgnoreCase("id_section_pers_circle"))
            {
                titleText.setText(
                  PersonalizationAdapter.getActivity().getResources()
                                        .getString(R.string.pers_warn_and_rating_circle_title));
            }
            else if (section.getIdentifier().equalsIgnoreCase("id_section_pers_warn"))
            {
                titleText.setText(
                  PersonalizationAdapter.getActivity().getResources().getString(R.string.pers_warn_title));
            }
            else if (section.getIdentifier().equalsIgnoreCase("id_section_nutrition"))
            {
                titleText.setText(
                  PersonalizationAdapter.getActivity().getResources().getString(R.string.pers_nutrition_title));
            }
            else
            {
                titleText.setText(section.getName());
            }
        }

        /**
         * The subheader is shown only for the warning and rating circle sections, and hidden for
         * the rest when the layout has it.
         */
        private void setSubHeaderText(PersonalizationSection section, LinearLayout sectionSubHeaderLayout,
          TextView sectionSubHeaderMsg)
        {
            if (section.getIdentifier().equalsIgnoreCase("id_section_pers_warn"))
            {
                sectionSubHeaderLayout.setVisibility(View.VISIBLE);
                sectionSubHeaderMsg.setText(
                  PersonalizationAdapter.getActivity().getString(R.string.pers_warning_header_msg1));
            }
            else if (section.getIdentifier().equalsIgnoreCase("id_section_pers_circle"))
            {
                sectionSubHeaderLayout.setVisibility(View.VISIBLE);
                sectionSubHeaderMsg.setText(
                  PersonalizationAdapter.getActivity().getString(R.string.pers_rating_circle_header_msg1));
            }
            else if (sectionSubHeaderLayout != null)
            {
                sectionSubHeaderLayout.setVisibility(View.GONE);
            }
        }

        /**
         * Makes the info text visible first; for identifiers not listed, no text is set, so the
         * view keeps whatever text it had before.
         */
        private void setSectionInfoText(PersonalizationSection currSection, TextView sectionInfoText)
        {
            sectionInfoText.setVisibility(View.VISIBLE);

            switch (currSection.getIdentifier())
            {
                case "id_section_health":
                    sectionInfoText.setText(
                      PersonalizationAdapter.getActivity().getString(R.string.pers_health_section_info));
                    break;

                case "id_section_lifestyle":
                    sectionInfoText.setText(
                      PersonalizationAdapter.getActivity().getString(R.string.pers_lifestyle_section_info));
                    break;

                case "id_section_nutrition":
                    sectionInfoText.setText(
                      PersonalizationAdapter.getActivity().getString(R.string.pers_nutri_section_info));
                    break;

                case "id_section_environ":
                    sectionInfoText.setText(
                      PersonalizationAdapter.getActivity().getString(R.string.pers_enviorn_section_info));
                    break;

                default:
                    break;
            }
        }

        /**
         * Converts 32dp to pixels with the device metrics; at density 2.0 this gives a 64px start
         * margin, with the other margins set to 0.
         */
        private void applyIndent(TextView titleTextView)
        {
            int indentDIP = 32;
            int indentPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, indentDIP,
              PersonalizationAdapter.getActivity().getResources().getDisplayMetrics());
            titleTextView.setLayoutParams(
              restLayoutParameters(
                titleTextView.getLayoutParams(),
                indentPixels,
                0, 0, 0
              )
            );
        }

        /**
         * Casts the existing params, so the title must sit inside a RelativeLayout; the same
         * object is changed and returned, with margins in left, top, right, bottom order.
         */
        private RelativeLayout.LayoutParams restLayoutParameters(ViewGroup.LayoutParams arg,
          int startM, int topM, int endM, int bottomM)
        {
            RelativeLayout.LayoutParams newParams =
              (RelativeLayout.LayoutParams) arg;
            newParams.setMargins(startM, topM, endM, bottomM);
            return newParams;
        }

        /**
         * Only the rating circle and warning sections set an icon; others keep the drawable
         * already in the view.
         */
        private void setSectionIcon(PersonalizationSection currSection)
        {
            switch (currSection.getIdentifier())
            {
                case "id_section_pers_circle":
                    sectionIcon.setImageDrawable(
                      ContextCompat.getDrawable(PersonalizationAdapter.getActivity(),
                        R.drawable.pers_rating));
                    break;

                case "id_section_pers_warn":
                    sectionIcon.setImageDrawable(
                      ContextCompat.getDrawable(PersonalizationAdapter.getActivity(),
                        R.drawable.pers_warn));
                    break;

                default:
                    break;
            }
        }

        /**
         * Toggles the section's info text. For a section without items, the bottom separator is
         * shown while the info is open and hidden again when it closes.
         */
        private void handleSectionInfoClick(PersonalizationSection section)
        {
            if (section.getDescription() == null || section.getDescription().length() <= 0)
            {
                return;
            }

            ((PersonalizationSettingsActivity) PersonalizationAdapter.getActivity()).needsScrollReset = false;

            // The position is checked only against the list size before the toggle continues.
            int pos = getAdapterPosition();
            if (adapter.items.size() <= pos)
            {
                return;
            }

            if (section.isSectionInfoExpanded())
            {
                sectionInfoText.setVisibility(View.GONE);
                if (section.getItems() == null || section.getItems().size() == 0)
                {
                    bottomSeparator.setVisibility(View.GONE);
                }
            }
            else
            {
                setSectionInfoText(section, sectionInfoText);
                if (section.getItems() == null || section.getItems().size() == 0)
                {
                    bottomSeparator.setVisibility(View.VISIBLE);
                }
            }
            section.setSectionInfoExpanded(!section.isSectionInfoExpanded());
        }

        /**
         * Removes the section's items from the end backwards, from pos + n down to pos + 1, so
         * removing one index does not shift those still to be removed. For example, a header at 2
         * with 3 items removes 5, 4 and 3; indices outside the list are skipped.
         */
        private void collapseSectionOf(int pos, PersonalizationSection section)
        {
            int itemCount = pos + section.getItems().size();
            for (int i = itemCount; i > pos; i--)
            {
                if (adapter.items.size() <= i || i < 0)
                {
                    continue;
                }
                adapter.items.remove(i);
            }

            section.setSectionExpanded(false);
            saveSectionState(section.getIdentifier(), SectionState.CLOSE.name());
            // A full refresh rebinds every row, which updates the positions captured by the click
            // listeners.
            adapter.notifyDataSetChanged();
        }

        /**
         * Inserts the section's items right after its header, keeping their order; a header at 2
         * with items a and b puts them at 3 and 4. With a null item list, nothing changes and no
         * state is saved.
         */
        private void expandSectionOf(int pos, PersonalizationSection section)
        {
            int insertAt = pos + 1;
            List sectionItems = section.getItems();
            if (sectionItems == null)
            {
                return;
            }
            for (int i = 0; i <= section.getItems().size() - 1; i++)
            {
                adapter.items.add(insertAt, section.getItems().get(i));
                insertAt++;
            }
            section.setSectionExpanded(true);
            saveSectionState(section.getIdentifier(), SectionState.OPEN.name());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Static accessor the holder uses for resources, strings and casts to the settings activity.
     */
    public static BaseActivity getActivity()
    {
        return currentActivity;
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    /**
     * Sections and items get codes from the helpers above; any other entry gets 2.
     */
    @Override
    public int getItemViewType(int position)
    {
        Object item = items.get(position);
        if (item instanceof PersonalizationSection)
        {
            return sectionViewType(item);
        }
        else if (item instanceof PersonalizationItem)
        {
            return itemViewType(item);
        }
        else
        {
            return 2;
        }
    }

    /**
     * Saves the state under the section identifier in the default preferences of BaseActivity's
     * current activity; apply writes in the background.
     */
    public static void saveSectionState(String sectionIdentifier, String sectionState)
    {
        SharedPreferences.Editor prefs =
          PreferenceManager.getDefaultSharedPreferences(BaseActivity.getCurrentActivity()).edit();
        prefs.putString(sectionIdentifier, sectionState);
        prefs.apply();
    }

    /**
     * A section with no saved state reads as OPEN.
     */
    public String getSectionState(String sectionIdentifier)
    {
        return PreferenceManager.getDefaultSharedPreferences(BaseActivity.getCurrentActivity())
                                .getString(sectionIdentifier, SectionState.OPEN.name());
    }

    /**
     * Logs a "profile_changes" event whose profile_type entry is the changed item's name.
     */
    private static void logProfileChange(PersonalizationItem item)
    {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("profile_type", item.getName());
        currentActivity.getCodecheckApp().logEventWithMapAndConnection("profile_changes", map);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView_)
    {
        // Keeps the RecyclerView this adapter is attached to.
        this.recyclerView = recyclerView_;
    }

    /**
     * The cast holds because onCreateViewHolder only ever creates PersonalizationViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        ((PersonalizationViewHolder) holder).bind(position);
    }

    /**
     * Called with true by every value change handler.
     */
    public void setExpanded(boolean expanded)
    {
        allExpanded = expanded;
    }

    public boolean isExpanded()
    {
        return allExpanded;
    }

    /**
     * Maps the codes from sectionViewType and itemViewType to layouts: 1, 7 and 8 are section
     * rows, and 3 to 6 are item rows.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        switch (viewType)
        {
            case 1:
                return new PersonalizationViewHolder(this, inflater.inflate(R.layout.personalization_section_row,
                  parent, false));
            case 3:
                return new PersonalizationViewHolder(this,
                  inflater.inflate(R.layout.personalization_item_row, parent, false));
            case 4:
                return new PersonalizationViewHolder(this,
                  inflater.inflate(R.layout.personalization_item_row_health, parent, false));
            case 5:
                return new PersonalizationViewHolder(this,
                  inflater.inflate(R.layout.personalization_item_row_environment, parent, false));
            case 6:
                return new PersonalizationViewHolder(this,
                  inflater.inflate(R.layout.personalization_item_row_nutrition, parent, false));
            case 7:
                return new PersonalizationViewHolder(this,
                  inflater.inflate(R.layout.personalization_section_row_nutrition, parent, false));
            case 8:
                return new PersonalizationViewHolder(this,
                  inflater.inflate(R.layout.personalization_section_rating_cirle_warning, parent, false));
            default:
                return null;
        }
    }
}
