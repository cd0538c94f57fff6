package jalverix;

import java.awt.Dimension;
import java.awt.Toolkit;

public class Main {

	/**
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String[] args) {

		NewJDialog mainfrm = new NewJDialog(null, true);

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

		// center the dialog on the screen
		mainfrm.setLocation((int) screenSize.getWidth()
				/ 2 - mainfrm.getWidth() / 2, (int) screenSize
						.getHeight() / 2 - mainfrm.getHeight() / 2);

		// The dialog was created modal, so this call blocks until it is closed.
		mainfrm.setVisible(true);
	}
}
