/*
 * Player options that the activity menu toggles and the view applies.
 */
package puzzle;

/** 玩家设置 */
public class PuzzleSettings
{
	/** 工具箱格子大小的模式 */
	public int traySize = 1;
	public boolean autoStack = true, dragShadow = true, useTray = true;
}
