package com.learn.touch.canvaspanel;

/**
 * Callbacks the canvas uses to move, resize and page the document layer, and to reset playback
 * controls.
 */
public interface CanvasPanelListener {

	/**
	 * update container Offset
	 * 
	 * @param offsetX
	 * @param offsetY
	 */
	void updateContainerOffset(float offsetX, float offsetY);

	/**
	 * update pdf Position
	 * 
	 * @param page
	 */
	void updateDocsPosition(int page);

	/**
	 * open document
	 * 
	 * @param docPath
	 * @param page
	 */
	void openDocument(String docPath, int page);

	/**
	 * Resize CanvasView container
	 * 
	 * @param width
	 * @param height
	 */
	void resizeContainer(int width, int height);

	/**
	 * hide docs
	 */
	void hideDocs();

	/**
	 * reset play button
	 */
	void resetPlayButton();
}
