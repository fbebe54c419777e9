/*
 * Checks that categoryColor maps the four known categories to their colours, ignores case, and
 * sends an unknown name or null to text_secondary.
 */
package com.rensalor.parent;

import static org.junit.Assert.assertEquals;

import com.rensalor.parent.adapter.ChildAdapter;

import org.junit.Test;

public class ChildAdapterTest {
    @Test
    public void eachCategoryHasItsColour() {
        assertEquals(R.color.games_red, ChildAdapter.categoryColor("games"));
        // The capital E checks that the name is lower-cased before the switch.
        assertEquals(R.color.education_green, ChildAdapter.categoryColor("Education"));
        assertEquals(R.color.reading_blue, ChildAdapter.categoryColor("reading"));
        assertEquals(R.color.creative_orange, ChildAdapter.categoryColor("creative"));
        assertEquals(R.color.text_secondary, ChildAdapter.categoryColor("sport"));
        assertEquals(R.color.text_secondary, ChildAdapter.categoryColor(null));
    }
}
