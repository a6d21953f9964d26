/*
 * Builds the prompt strings for MainUI's menus from shared pieces: a heading, the 0 - EXIT line
 * and the closing prompt, with numbered options between them. The option numbers must match the
 * max passed to getNumberInRange for the same menu, for instance 0 to 6 for the item actions.
 */
package it.pelsarex.inf.ui;

class MenuBuilder {

	private static String getMenuIntroduction() {
		return "SELECT AN OPTION" + "\n";
	}

	private static String getDefaultAction() {
		// Option 0 is listed in every menu. In MainUI it leads back to a higher menu or, at the
		// login menu, ends the program.
		return "0 - EXIT" + "\n";
	}

	private static String getDefaultAskForInput() {
		return "Select an option: ";
	}

	static String getLoginRegisterMenu() {

		String s = "";
		s += "\n";
		s += getMenuIntroduction();
		s += getDefaultAction();
		s += "1 - Register" + "\n";
		s += "2 - Login" + "\n";
		s += getDefaultAskForInput();

		return s;
	}

	static String getUserActionsMenu() {

		String s = "";
		s += "\n";
		s += getMenuIntroduction();
		s += getDefaultAction();
		s += "1 - Create item" + "\n";
		s += "2 - Show items" + "\n";
		s += "3 - Search auction" + "\n";
		s += "4 - Track bidded items" + "\n";
		s += getDefaultAskForInput();

		return s;
	}

	/**
	 * The two select menus start without a leading blank line, while the other menus add one
	 * before the heading.
	 */
	static String getSelectItemMenu() {

		String s = "";
		s += getMenuIntroduction();
		s += getDefaultAction();
		s += "1 - Select item" + "\n";
		s += getDefaultAskForInput();

		return s;
	}

	static String getItemActionsMenu() {

		String s = "";
		s += "\n";
		s += getMenuIntroduction();
		s += getDefaultAction();
		s += "1 - Modify item" + "\n";
		s += "2 - Delete item" + "\n";
		s += "3 - Show images" + "\n";
		s += "4 - Add image" + "\n";
		s += "5 - Remove image" + "\n";
		s += "6 - Open auction" + "\n";
		s += getDefaultAskForInput();

		return s;
	}

	static String getSelectAuctionMenu() {

		String s = "";
		s += getMenuIntroduction();
		s += getDefaultAction();
		s += "1 - Select auction" + "\n";
		s += getDefaultAskForInput();

		return s;
	}

	static String getAuctionActionsMenu() {

		String s = "";
		s += "\n";
		s += getMenuIntroduction();
		s += getDefaultAction();
		s += "1 - Place bid" + "\n";
		s += getDefaultAskForInput();

		return s;
	}
}
