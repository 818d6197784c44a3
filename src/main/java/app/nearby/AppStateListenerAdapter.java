/*
 * Empty implementation of AppStateManager.AppStateListener that adds no behaviour.
 */
package app.nearby;

public class AppStateListenerAdapter implements AppStateManager.AppStateListener {
}
