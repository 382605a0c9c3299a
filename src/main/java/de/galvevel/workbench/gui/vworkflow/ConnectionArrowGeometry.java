/*
 * Derives two control points, the visible line's ends, the arrow tip and its rotation from a
 * connection's start and end point, and holds them as immutable public fields. The line-style path
 * bends vertically and insets both ends by mode, shrinking insets and arrow on short spans; the
 * legacy path bends horizontally at the midpoint.
 */
package de.galvevel.workbench.gui.vworkflow;

/**
* Computes endpoint geometry for workflow connection lines (edit and view modes).
*/
public final class ConnectionArrowGeometry
{
	static final double MIN_CONTROL_OFFSET=24.0;
	static final double ARROW_LENGTH=10.0;
	static final double ARROW_WIDTH=8.0;
	static final double EDIT_START_INSET=4.0;
	static final double EDIT_TIP_INSET=5.0;
	static final double VIEW_START_INSET=0.0;
	static final double VIEW_TIP_INSET=1.0;

	public final double controlX1;
	public final double controlY1;
	public final double controlX2;
	public final double controlY2;
	public final double lineStartX;
	public final double lineStartY;
	public final double lineEndX;
	public final double lineEndY;
	public final double tipX;
	public final double tipY;
	public final double rotateDegrees;

	private ConnectionArrowGeometry(double controlX1, double controlY1, double controlX2, double controlY2, double lineStartX,
		double lineStartY, double lineEndX, double lineEndY, double tipX, double tipY, double rotateDegrees)
	{
		this.controlX1=controlX1;
		this.controlY1=controlY1;
		this.controlX2=controlX2;
		this.controlY2=controlY2;
		this.lineStartX=lineStartX;
		this.lineStartY=lineStartY;
		this.lineEndX=lineEndX;
		this.lineEndY=lineEndY;
		this.tipX=tipX;
		this.tipY=tipY;
		this.rotateDegrees=rotateDegrees;
	}

	/**
	 * View mode with line-style arrows.
	 */
	public static ConnectionArrowGeometry of(double startX, double startY, double endX, double endY)
	{
		return of(startX,startY,endX,endY,false,true);
	}

	public static ConnectionArrowGeometry of(double startX, double startY, double endX, double endY, boolean editing)
	{
		return of(startX,startY,endX,endY,editing,true);
	}

	public static ConnectionArrowGeometry of(double startX, double startY, double endX, double endY, boolean editing,
		boolean useLineStyleArrows)
	{
		if(!useLineStyleArrows)
		{
			return legacy(startX,startY,endX,endY);
		}
		double dy=endY-startY;
		double sign=(dy>=0.0)?1.0:-1.0;
		double dyAbs=Math.abs(dy);
		// Control points sit half the vertical gap away from each end, at least 24 once the gap
		// reaches 24; e.g. a gap of 40 gives 20, raised to 24.
		double offset=dyAbs*0.5;
		if(offset<MIN_CONTROL_OFFSET&&dyAbs>=MIN_CONTROL_OFFSET)
		{
			offset=MIN_CONTROL_OFFSET;
		}
		double startInset=editing?EDIT_START_INSET:VIEW_START_INSET;
		double tipInset=editing?EDIT_TIP_INSET:VIEW_TIP_INSET;
		// Insets are capped at 35% and the arrow at half of the gap less 2; e.g. gap 40 in edit
		// mode keeps insets 4 and 5 and arrow 10, giving tip y end-5 and line end y end-15, while
		// gap 4 caps insets at 0.7 and arrow at 1.
		double usable=Math.max(0.0,dyAbs-2.0);
		double maxInset=usable*0.35;
		startInset=clampInset(startInset,maxInset);
		tipInset=clampInset(tipInset,maxInset);
		double arrowLen=Math.min(ARROW_LENGTH,usable*0.5);
		// Upward connections flip the arrow by 180 degrees.
		double rotateDegrees=(sign>=0.0)?0.0:180.0;
		double tipX=endX;
		double tipY=endY-sign*tipInset;
		return new ConnectionArrowGeometry(startX,startY+sign*offset,endX,endY-sign*offset,startX,startY+sign*startInset,endX,
			tipY-sign*arrowLen,tipX,tipY,rotateDegrees);
	}

	private static ConnectionArrowGeometry legacy(double startX, double startY, double endX, double endY)
	{
		double midX=(startX+endX)/2.0;
		return new ConnectionArrowGeometry(midX,startY,midX,endY,startX,startY,endX,endY,endX,endY,0.0);
	}

	private static double clampInset(double inset, double maxAbs)
	{
		if(inset>maxAbs)
		{
			return maxAbs;
		}
		if(inset<-maxAbs)
		{
			return -maxAbs;
		}
		return inset;
	}
}
