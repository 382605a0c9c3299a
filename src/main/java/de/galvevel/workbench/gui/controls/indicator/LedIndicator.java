/*
 * Draws a round LED whose fill is bound to ledColor, so setting that property recolors it; a
 * TrafficLightColor maps to its web color and null maps to gray. addGlowEffect turns the LED
 * green, adds a thin stroke and starts an endless fade. removeGlowEffect drops stroke and effect
 * and stops the fade. blinkTimeline is the only animation state, and startBlinking always stops
 * any earlier timeline before creating a new one.
 */
package de.galvevel.workbench.gui.controls.indicator;

import de.datasqill.ui.status.TrafficLightColor;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

public class LedIndicator extends StackPane
{
	private final Circle led;

	protected final ObjectProperty<Color> ledColor = new SimpleObjectProperty<>( Color.GRAY );

	private Timeline blinkTimeline;

	public static final Color COLOR_GREEN = Color.web( TrafficLightColor.GREEN.rgb() );

	public static final Color COLOR_RED = Color.web( TrafficLightColor.RED.rgb() );

	public static final Color COLOR_GRAY = Color.rgb( 155, 155, 155 );

	public LedIndicator()
	{
		// Default radius of 3.
		this( 3 );
	}

	public LedIndicator( double radius )
	{
		led = new Circle( radius );
		led.fillProperty().bind( ledColor );
		getChildren().add( led );
	}

	public void removeGlowEffect()
	{
		led.setStroke( null );
		led.setStrokeWidth( 0 );
		led.setEffect( null );
		stopBlinking();
	}

	public void setLedColor( Color color )
	{
		ledColor.set( color );
	}

	public void setLedColor( TrafficLightColor light )
	{
		ledColor.set( light != null ? Color.web( light.rgb() ) : COLOR_GRAY );
	}

	public void addGlowEffect()
	{
		// isBlinking is true when no timeline is running, so a call while the LED already blinks
		// changes nothing.
		if( isBlinking() )
		{
			ledColor.set( COLOR_GREEN );
			led.setStrokeWidth( 0.1 );
			startBlinking();
		}
	}

	// Status überwachen
	private boolean isBlinking()
	{
		// True when there is no timeline or its status is anything other than RUNNING, such as
		// stopped or paused.
		return blinkTimeline == null || blinkTimeline.statusProperty().get() != Animation.Status.RUNNING;
	}

	private void startBlinking()
	{
		stopBlinking();

		// A stroke set earlier is kept; green is used only when there is none.
		if( led.getStroke() == null )
		{
			led.setStroke( COLOR_GREEN );
		}

		blinkTimeline = new Timeline(
				new KeyFrame( Duration.ZERO, new KeyValue( led.opacityProperty(), 0.0 ) ),
				new KeyFrame( Duration.millis( 800 ), new KeyValue( led.opacityProperty(), 1.0 ) )
		);

		blinkTimeline.setCycleCount( Timeline.INDEFINITE );
		// With auto-reverse and indefinite cycles, opacity goes 0 to 1 in 800 ms and back, so one
		// full blink takes 1.6 s.
		blinkTimeline.setAutoReverse( true );
		blinkTimeline.play();
	}

	private void stopBlinking()
	{
		if( blinkTimeline != null )
		{
			blinkTimeline.stop();
			blinkTimeline = null;
			// Stopping leaves opacity wherever the fade was, so it is reset to fully visible.
			led.setOpacity( 1.0 );
		}
	}
}
