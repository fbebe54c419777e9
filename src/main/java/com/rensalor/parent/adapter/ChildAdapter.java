/*
 * Shows each child of the list that DashboardActivity hands in as an item_child_card row. The
 * adapter keeps that very list, which the dashboard clears and refills before it calls
 * notifyDataSetChanged.
 */
package com.rensalor.parent.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rensalor.parent.R;
import com.rensalor.parent.model.ChildSummary;

import java.util.List;
import java.util.Locale;

/**
 * Each row is one ChildSummary at the same index of the held list, so the row count and the row
 * contents are read from that list at the moment RecyclerView asks for them.
 */
public class ChildAdapter extends RecyclerView.Adapter<ChildAdapter.ViewHolder> {
    private final List<ChildSummary> children;

    public ChildAdapter(List<ChildSummary> children) {
        this.children = children;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets RecyclerView attach the row itself, while the
        // parent still supplies the layout params for the card's root.
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_child_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ChildSummary child = children.get(position);
        View card = holder.itemView;
        holder.tvName.setText(child.getName());
        // The string resource takes the already formatted duration as its argument; for 95 minutes
        // the dashboard test expects "Today: 1h 35min".
        holder.tvToday.setText(card.getContext().getString(R.string.screen_time_today,
            formatMinutes(child.getTodayMinutes())));
        holder.tvWeekly.setText(card.getContext().getString(R.string.screen_time_week,
            formatMinutes(child.getWeekMinutes())));
        holder.tvAppsUsed.setText("Apps used: " + child.getAppsUsed());
        String category = child.getMainCategory();
        holder.tvCategoryTitle.setText(category);
        // categoryColor returns a colour resource id, not a colour value, so it has to be resolved
        // through getResources().getColor before setTextColor.
        holder.tvCategoryTitle.setTextColor(card.getResources().getColor(categoryColor(category)));
        holder.tvReading.setText("Reading: " + formatMinutes(child.getReadingMinutes()));
        holder.tvCreative.setText("Creative: " + formatMinutes(child.getCreativeMinutes()));
    }

    @Override
    public int getItemCount() {
        return children.size();
    }

    /** Hours and minutes, for example 95 minutes reads "1h 35min". */
    public static String formatMinutes(int minutes) {
        // Integer division and remainder split the total. The minutes are padded to two digits and
        // the hours are not, so 540 gives "9h 00min" and 40 gives "0h 40min". Locale.US keeps the
        // digits ASCII whatever the device language.
        return String.format(Locale.US, "%dh %02dmin", minutes / 60, minutes % 60);
    }

    /** The colour of a category's title; a category the app doesn't know reads in text_secondary. */
    public static int categoryColor(String category) {
        // Lower-casing makes the match ignore case, so "Education" finds its colour; Locale.US
        // keeps a Turkish default locale from turning "I" into a dotless i. Null becomes the empty
        // string and falls to the default colour.
        switch (category == null ? "" : category.toLowerCase(Locale.US)) {
            case "games": return R.color.games_red;
            case "education": return R.color.education_green;
            case "reading": return R.color.reading_blue;
            case "creative": return R.color.creative_orange;
            default: return R.color.text_secondary;
        }
    }

    /**
     * Looks up the seven text views once per inflated card, so binding a recycled row does not
     * search the view tree again; a layout without one of these ids leaves that field null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvName;
        final TextView tvToday;
        final TextView tvWeekly;
        final TextView tvAppsUsed;
        final TextView tvCategoryTitle;
        final TextView tvReading;
        final TextView tvCreative;

        ViewHolder(View view) {
            super(view);
            tvName = view.findViewById(R.id.tvName);
            tvToday = view.findViewById(R.id.tvToday);
            tvWeekly = view.findViewById(R.id.tvWeekly);
            tvAppsUsed = view.findViewById(R.id.tvAppsUsed);
            tvCategoryTitle = view.findViewById(R.id.tvCategoryTitle);
            tvReading = view.findViewById(R.id.tvReading);
            tvCreative = view.findViewById(R.id.tvCreative);
        }
    }
}
