/*
 * Contract for an input method table that hands out its editing handler.
 */
package tw.org.seldeno.ime.tbl;

import tw.org.seldeno.ime.handler.ImeTableHandler;

public interface ImeTable {

	ImeTableHandler getHandler();

}
