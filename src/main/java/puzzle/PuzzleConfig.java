package puzzle;

/** 一局拼图的参数 */
public class PuzzleConfig
{
	/** 行数与列数 */
	public int rows = 4, cols = 4;
	/** 0为不旋转，否则碎片开局时随机旋转，单击旋转90度 */
	public int rotation;
	/** 0为普通切割，否则碎片带深色细边 */
	public int renderMode;
	/** 拼合的吸附距离（像素） */
	public float snapDistance = 24;
}
