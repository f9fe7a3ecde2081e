package com.calvotor.sdk.agent.listener;

/**
 * Actions of the pages shown in an SGDialog, as SGWebViewClient reads them from the page's links.
 */
public interface SGWebViewEventListener {

	void handleLoginAndOptOut();

	void handleLoginAndNoOptOut();

	void handleCancelAndOptOut();

	void handleCancelAndNoOptOut();

	void handleLogout();

	void handleCancel();

	void onFetchGameIds(String gameIds);

	void onLoadComplete(String url);
}
