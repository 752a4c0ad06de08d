/*
 * Declares an empty interface with no methods, so implementing it requires nothing.
 */
package tw.org.seldeno.ime.dic;

public interface ImeDictionary {
}
