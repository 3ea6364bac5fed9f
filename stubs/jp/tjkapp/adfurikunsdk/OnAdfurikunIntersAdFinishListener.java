/*
 * Stand-in for the Adfurikun SDK's interstitial listener (the SDK is not served here): the
 * callbacks that MainActivity implements.
 */
package jp.tjkapp.adfurikunsdk;

public interface OnAdfurikunIntersAdFinishListener {
	void onAdfurikunIntersAdClose(int position);

	void onAdfurikunIntersAdCustomClose(int position);

	void onAdfurikunIntersAdSkip(int position);

	void onAdfurikunIntersAdMaxEnd(int position);

	void onAdfurikunIntersAdError(int errorCode, int detail);
}
