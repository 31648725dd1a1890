package com.renvorio.doforms.android.activities.sketch;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.renvorio.doforms.android.activities.sketch.style.StylesFactory;

import java.util.ArrayList;

/**
 * Controlador de dibujo de firma, es el encargado de manejar la entrada de eventos sobre la
 * superficie. El controlador utiliza un estilo de renderizado (@see StylesFactory)
 * para dibujar la firma mientras el usuario mueve el stylo sobre la
 * superficie de dibujo.
 * Todos los puntos de la firma se almacenan en points para luego poder redibujar la firma.
 */
public class Controller implements View.OnTouchListener {

	// renderizado de dibujo
	private Style style;

	// asigna el canvas al cual dibujar mientras se mueve
	private Canvas canvas = new Canvas();
	// true cuando hay que dibujar algo con el canvas
	private boolean toDraw = false;

	// color de trazo
	private int color = Color.BLACK;

	// contiene cada punto de la firma, permite volver a dibujar la firma
	private ArrayList<float[]> points = new ArrayList<float[]>();

	// true si estoy siendo precionado la zona de firma
	private boolean startDraw = false;

	
	// control de area donde dibuja
	private Rect drawingRect = null;

	public Controller() {
		// Instancio el estilo actual de firma
		clear();
	}

	public void draw() {
		// Only true after a press since the last style change or clear, so nothing is drawn before
		// the first touch.
		if (toDraw)
			style.draw(canvas);
	}

	// Define el tipo de dibujo que voy a hacer mientras se presiona la
	// superficie (filo de la lapicera)
	public void setStyle(Style style) {
		// A new style has nothing to draw until the next press, and it takes on the current stroke
		// color.
		this.toDraw = false;
		style.setColor(color);
		this.style = style;
	}
	
	public void setDrawingRect(Rect drawingRect){
		this.drawingRect = drawingRect;
	}
	
	public Rect getDrawingRect(){
		return this.drawingRect;
	}
	
	private boolean isInDrawingRect(float x, float y){
		// Without a drawing rect no point is accepted, so nothing is recorded or drawn.
		if(this.drawingRect == null)
			return false;
		// Coordinates are truncated to int; Rect.contains excludes the right and bottom edges.
		return this.drawingRect.contains((int)x, (int)y);
	}

	// inicializo en cavas donde voy a dibujar el rastro de la lapicera
	public void setCanvas(Canvas c) {
		this.canvas = c;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			toDraw = true;
			// comienza el rastro del stylo con una linea de largo 0 en x,y
			if(isInDrawingRect(x,y)){ 
				startDraw = true;
				style.strokeStart(x, y);
				// almaceno el punto para luego cuando necesite repintar el sketch
				// de la firma
				points.add(new float[] { x, y });
			}

			break;
		case MotionEvent.ACTION_UP:
			startDraw = false;
			// The separator is added on every release, even when the press began outside the rect,
			// so separators can repeat.
			points.add(new float[] { -1, -1 }); // start draw break
		
			break;
		case MotionEvent.ACTION_MOVE:
			// se arrastra por la superficie de dibuj
			if (isInDrawingRect(x,y) && startDraw) {
				style.stroke(canvas, x, y);
				points.add(new float[] { x, y });
			}
			else{
				// Leaving the rect ends the stroke; coming back in does not resume it until the
				// next press.
				startDraw = false;
			}

		}
		// Returning true consumes the press so that MOVE and UP events keep arriving.
		return true;
	}

	

	/**
	 * Auxiliar para redibujar la firma a partir de sus puntos.
	 * 
	 * @param curSketch
	 *            involucra los puntos que incializan la posición del stylo y
	 *            los de dibujo.
	 */
	public void reDrawSketch(ArrayList<float[]> curSketch) {
		boolean firstpoint = true;
		boolean endpoint = false;
		// Points is cleared first, so curSketch must not be the list from getDrawedPoints, or the
		// loop finds it empty.
		points.clear();
		for (float[] data : curSketch) {
			float x = data[0];
			float y = data[1];

			// The first real point and the first point after a {-1,-1} separator start a stroke, so a
			// recorded point at (-1,-1) reads as a break.
			if (firstpoint && !(data[0] == -1 && data[1] == -1)) {
				style.strokeStart(x, y);
				points.add(new float[] { x, y });
				firstpoint = false;
				endpoint = false;
			} else if (data[0] == -1 && data[1] == -1) { // figura un trazo
															// completo. Ejemplo
															// el dibujo de la i
				endpoint = true;
				points.add(new float[] { -1, -1 }); // draw break
			} else if (endpoint) {
				style.strokeStart(x, y);
				points.add(new float[] { x, y });
				endpoint = false;
			} else {
				points.add(new float[] { x, y });
				style.stroke(canvas, x, y);// sigue la firma en el canvas
			}

		}

	}

	public void drawFrameBorder() {

		if (this.drawingRect != null) {
			Style borderStyle = StylesFactory
					.getStyle(4115);
			borderStyle.setColor(Color.BLACK);
			// Four strokes trace a closed rectangle from the top-left corner.
			borderStyle.strokeStart(drawingRect.left, drawingRect.top);
			borderStyle.stroke(canvas, drawingRect.right, drawingRect.top);
			borderStyle.stroke(canvas, drawingRect.right, drawingRect.bottom);
			borderStyle.stroke(canvas, drawingRect.left, drawingRect.bottom);
			borderStyle.stroke(canvas, drawingRect.left, drawingRect.top);
			borderStyle.setColor(Color.RED);
		}

	}

	public void clear() {
		// invalida el paint del stylo en la superficie
		this.toDraw = false;
		StylesFactory.clearCache();
		setStyle(StylesFactory.getCurrentStyle());
		points.clear();
	}

	public void setPaintColor(int color) {
		this.color = color;
		style.setColor(color);
	}

	public int getPaintColor() {
		return color;
	}

	/**
	 * Returns the live list, so changes by the caller alter the recorded sketch.
	 */
	public ArrayList<float[]> getDrawedPoints() {
		return points;
	}
}
