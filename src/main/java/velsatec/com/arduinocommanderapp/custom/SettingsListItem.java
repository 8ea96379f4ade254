/*
 * Plain data for one settings row: the layout resource ID that SettingsListAdapter uses to choose
 * the row type, and the displayed name, which can change after creation.
 */
package velsatec.com.arduinocommanderapp.custom;

public class SettingsListItem {
    private int itemLayoutID;
    private String itemName;

    public SettingsListItem(int itemLayoutID, String itemName) {
        this.itemLayoutID = itemLayoutID;
        this.itemName = itemName;
    }

    public int getItemLayoutID() {
        return itemLayoutID;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }
}
