/*
 * Adds choosing and reading the active input method to the table handler.
 */
package tw.org.seldeno.ime.handler;

import tw.org.seldeno.ime.Ime;

public interface ImeDictionaryHandler extends ImeTableHandler {
	public boolean setCurrentIme(Ime ime);

	public Ime getCurrentIme();

}
