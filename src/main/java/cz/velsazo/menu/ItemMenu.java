package cz.velsazo.menu;

public class ItemMenu {

	private int menuDisplayName;
	private int actionBarDisplayName;
	private int menuType;
	private int menuImage;

	public ItemMenu(int menuDisplayName, int actionBarDisplayName, int menuType, int menuImage) {
		this.menuDisplayName = menuDisplayName;
		this.actionBarDisplayName = actionBarDisplayName;
		this.menuType = menuType;
		this.menuImage = menuImage;
	}

	/**
	 * Leaves menuImage at 0. Only the header row (C.PROFILE_MENU) uses this constructor, and MenuAdapter
	 * draws that row without an image.
	 */
	public ItemMenu(int menuDisplayName, int actionBarDisplayName, int menuType) {
		this.menuDisplayName = menuDisplayName;
		this.actionBarDisplayName = actionBarDisplayName;
		this.menuType = menuType;
	}

	public int getMenuDisplayName() {
		return menuDisplayName;
	}

	public int getActionBarDisplayName() {
		return actionBarDisplayName;
	}

	public int getMenuType() {
		return menuType;
	}

	public int getImageResource() {
		return menuImage;
	}
}
