/*
 * Inherits everything from ListsScreen and adds no members of its own.
 */
package com.ixvalor.tasks;

import com.zalnovik.taskscore.activity.ListsScreen;

public class Tabs extends ListsScreen  {
}
