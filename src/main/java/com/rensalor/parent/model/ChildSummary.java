/*
 * One child's figures as the tablet reports them: the fields that a child's card on the dashboard
 * shows, with times in minutes.
 */
package com.rensalor.parent.model;

public class ChildSummary {
    private final String name;
    private final int todayMinutes;
    private final int weekMinutes;
    private final int appsUsed;
    /** The category the child spent most time in today: games, education, reading or creative. */
    private final String mainCategory;
    private final int readingMinutes;
    private final int creativeMinutes;

    public ChildSummary(String name, int todayMinutes, int weekMinutes, int appsUsed,
                        String mainCategory, int readingMinutes, int creativeMinutes) {
        this.name = name;
        this.todayMinutes = todayMinutes;
        this.weekMinutes = weekMinutes;
        this.appsUsed = appsUsed;
        this.mainCategory = mainCategory;
        this.readingMinutes = readingMinutes;
        this.creativeMinutes = creativeMinutes;
    }

    public String getName() { return name; }
    public int getTodayMinutes() { return todayMinutes; }
    public int getWeekMinutes() { return weekMinutes; }
    public int getAppsUsed() { return appsUsed; }
    public String getMainCategory() { return mainCategory; }
    public int getReadingMinutes() { return readingMinutes; }
    public int getCreativeMinutes() { return creativeMinutes; }
}
