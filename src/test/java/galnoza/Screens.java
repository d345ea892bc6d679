package galnoza;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Drives the wizard's windows on the event thread, as a user's clicks would. */
final class Screens {
	interface Step {
		void run() throws Exception;
	}

	private Screens() {
	}

	static void edt(final Step step) throws Exception {
		Exception[] failure = new Exception[1];
		Error[] error = new Error[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				step.run();
			} catch (Exception e) {
				failure[0] = e;
			} catch (Error e) {
				error[0] = e;
			}
		});
		if (error[0] != null) {
			throw error[0];
		}
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	/** Types the text and presses Enter. */
	static void enter(final JTextField field, final String text) {
		field.setText(text);
		field.postActionEvent();
	}

	/** Every component of the type inside the container. */
	static <T> List<T> all(final Container container, final Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			}
			if (component instanceof Container) {
				found.addAll(all((Container) component, type));
			}
		}
		return found;
	}

	/** The button with the text. */
	static JButton button(final Container container, final String text) {
		return all(container, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	/** The visible dialog with the title, or the one holding a file chooser when the title is null. */
	static JDialog dialog(final String title) throws InterruptedException {
		for (int tries = 0; tries < 200; tries++) {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing() && (title == null
						? !all((JDialog) window, JFileChooser.class).isEmpty() : title.equals(((JDialog) window).getTitle()))) {
					return (JDialog) window;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog " + title);
	}

	/** Starts EtlRun without arguments, as a new program would, and chooses the file. */
	static MainFrame openWizard(final Path file) throws Exception {
		EtlTool.loader = null;
		Thread run = new Thread(() -> EtlRun.main(new String[0]));
		run.start();
		JFileChooser chooser = all(dialog(null), JFileChooser.class).get(0);
		edt(() -> {
			chooser.setSelectedFile(file.toFile());
			chooser.approveSelection();
		});
		run.join(20000);
		java.lang.reflect.Field window = EtlTool.class.getDeclaredField("mainFrame");
		window.setAccessible(true);
		return (MainFrame) window.get(MainFrame.currentTool);
	}

	static void closeAll() {
		for (Window window : Window.getWindows()) {
			window.dispose();
		}
	}
}
