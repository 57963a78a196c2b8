/*
 * Callbacks from JigsawView: a load request on first draw, game start and game finish.
 */
package tms.tw.governmentcase.TainanBus;

public interface JigsawViewDelegate {
	public void JigsawOnLoad();
	
	public void GameStart();
	
	public void GameFinish();
}
