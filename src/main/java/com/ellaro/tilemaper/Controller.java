/*
 * Lays out a folder of images as a grid of square tiles on a canvas, or draws one chosen image at
 * its own size, and can cut the canvas back into square tiles that are listed in a side VBox. Tile
 * size comes from the combo box, and the gap and column count come from two text fields. Changing
 * any of these redraws the loaded folder. Layout and splitting share the offset, columnCount, x/y
 * cursor and img fields, so both walk the same grid. Saving the canvas or the listed tiles is
 * handed to SaveController together with the shared snapshot parameters.
 */
package com.ellaro.tilemaper;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Rectangle2D;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class Controller {
    /**
     * Holds the save dialogs; the canvas, params and VBox are passed in on each call rather than
     * stored there.
     */
    SaveController saveController = new SaveController();

    @FXML
    private Canvas canvas;

    @FXML
    private VBox tileImagesVbox;

    @FXML
    private ComboBox<String> imgSizeComboBox;

    @FXML
    private TextField offsetTextField;

    @FXML
    private TextField columnCountTextField;

    private DirectoryChooser folderChooser = new DirectoryChooser();
    private FileChooser fileChooser = new FileChooser();
    /**
     * Shared by splitting, which moves its viewport for each tile, and by both saves; the
     * transparent fill set in initialize makes canvas areas with no image snapshot as transparent.
     */
    private SnapshotParameters params = new SnapshotParameters();
    private GraphicsContext graphicsContext;

    /**
     * Files from the last imported folder; tile size, offset and column changes redraw from this
     * list.
     */
    private File[] fileList;
    private File directory;
    private File file;

    private ImageView imgView;
    private Image img;

    private String path = "";

    /**
     * Gap in pixels before the first tile and between tiles, on both axes; layout and split both
     * step by offset + imgSize, so the tiles they cut line up with the ones drawn.
     */
    private double  offset = 5;
    /**
     * Drawing cursor shared by the layout and split loops; each loop resets it to (offset, offset)
     * before starting.
     */
    private double x = 0;
    private double y = 0;

    private int columnCount = 2;

    @FXML
    void initialize() {
        assert imgSizeComboBox != null : "fx:id=\"imgSizeComboBox\" was not injected: check your FXML file 'TileMaper.fxml'.";
        assert offsetTextField != null : "fx:id=\"offsetTextField\" was not injected: check your FXML file 'TileMaper.fxml'.";
        assert columnCountTextField != null : "fx:id=\"columnCountTextField\" was not injected: check your FXML file 'TileMaper.fxml'.";
        assert tileImagesVbox != null : "fx:id=\"tileImagesVbox\" was not injected: check your FXML file 'TileMaper.fxml'.";
        assert canvas != null : "fx:id=\"canvas\" was not injected: check your FXML file 'TileMaper.fxml'.";

        params.setFill(Color.TRANSPARENT);
        // Every draw goes through this context, so it must be fetched here, after FXML injection
        // and before any import.
        graphicsContext = canvas.getGraphicsContext2D();
    }

    @FXML
    void importFromDir(ActionEvent event) {
        try {
            Stage stage = new Stage();
            // A cancelled dialog gives a null directory, listFiles then throws, and the catch
            // returns before the VBox is cleared, leaving the previous view in place.
            directory = folderChooser.showDialog(stage);
            fileList = directory.listFiles(f -> f.isFile() && f.getName().toLowerCase().matches("^.*?(png|jpg|jpeg|gif).*$")); // only images: the canvas is sized by their count
        } catch (Exception e) {
            return;
        }

        tileImagesVbox.getChildren().clear();

        // Each listed image becomes a 128x128 preview in the VBox, whatever tile size is selected.
        for(int a = 0; a < fileList.length; a++) {
            path = "file://" + fileList[a];

            if(path.toLowerCase().matches("^.*?(png|jpg|jpeg|gif).*$")) {
                // Build Images
                img = new Image(path);
                imgView = new ImageView(img);
                imgView.setFitWidth(128);
                imgView.setFitHeight(128);

                tileImagesVbox.getChildren().add(imgView);
            }
        }

        drawImgsToCanvas(fileList);
    }

    @FXML
    void importFromFile(ActionEvent event) {
        try {
            Stage stage = new Stage();
            file = fileChooser.showOpenDialog(stage);
        } catch (Exception e) {
            return;
        }

        // Dialog was cancelled
        if (file == null) {
            return;
        }

        // Clear previous Vbox
        tileImagesVbox.getChildren().clear();
        // Also makes later tile size changes skip the redraw, so the single image stays on the
        // canvas.
        fileList = null; // the imported folder is no longer on the canvas

        // Draw image to canvas
        img = new Image("file://" + file);
        graphicsContext.clearRect(0, 0, img.getWidth(), img.getHeight());
        setNewCanvasSize(img.getWidth(), img.getHeight());
        drawImage(0,0, img.getWidth(), img.getHeight());
    }

    @FXML
    void saveCanvas(ActionEvent event) {
        saveController.saveCanvas(canvas, params);
    }

    @FXML
    void saveTilesToImages(ActionEvent event) {
        saveController.saveTilesToImages(canvas, params, tileImagesVbox);
    }

    @FXML
    void splitIntoTiles(ActionEvent event) {
        drawToImgs();
    }

    @FXML
    void updateTileSize(ActionEvent event) {
        if(fileList != null) {
            drawImgsToCanvas(fileList);
        }
    }

    @FXML
    void setOffset(KeyEvent event) {
        try {
            // The offset is stored before the redraw, so if no folder is loaded the redraw throws
            // on the null list, the catch returns and the new value is kept without the print;
            // text that is not a number leaves the old offset.
            offset = Double.parseDouble(offsetTextField.getText());
            drawImgsToCanvas(fileList);
        } catch (Exception e) { return; }

        System.out.println("Offset value set to: " + offset);
    }

    @FXML
    void setColumnCount(KeyEvent event) {
        try {
            if(Integer.parseInt(columnCountTextField.getText()) < 1) { return; } // a grid needs a column; Split would never end a row
            columnCount = Integer.parseInt(columnCountTextField.getText());
            drawImgsToCanvas(fileList);
        } catch (Exception e) { return; }

        System.out.println("Column count set to: " + columnCount);
    }

    private void drawImgsToCanvas(File[] files) {
        x = offset;
        y = offset;

        int col = 0;
        // The combo box value is the tile edge in pixels, such as "32"; surrounding spaces are
        // trimmed before parsing.
        int imgSize = Integer.parseInt(imgSizeComboBox.getValue().trim());

        int length = files.length;
        // Example with imgSize 32, offset 5 and 2 columns: width is 32*2 + 5*3 = 79.
        double canvasWidth = (imgSize * columnCount) + (offset * (columnCount + 1));
        // Integer division counts only full rows; with 5 images and 2 columns there are 2 full
        // rows, so height is 64 + 5*3 = 79, then the leftover image adds 32 to give 111.
        double canvasHeight = ((length / columnCount) * imgSize) + (offset * ((length / columnCount) + 1));
        if(length % columnCount > 0) { // room for a partly filled last row
            canvasHeight += imgSize;
        }
        System.out.println("Canvas Width: " + canvasWidth + "\nCanvas Height: " + canvasHeight);

        setNewCanvasSize(canvasWidth, canvasHeight);
        graphicsContext.clearRect(0, 0, canvasWidth, canvasHeight);
        // Draw images to Canvas
        for(int a = 0; a < length; a++) {
            path = "file://" + files[a];

            if(path.toLowerCase().matches("^.*?(png|jpg|jpeg|gif).*$")) {
                img = new Image(path);
                // Each image is scaled into an imgSize square, whatever its own size.
                drawImage(x, y, imgSize, imgSize);

                x = x + offset + imgSize;

                col += 1;
                // After columnCount images the cursor returns to the left gap and moves down one
                // tile plus one gap, e.g. from y 5 to y 42.
                if(col == columnCount) {
                    col = 0;
                    x = offset;
                    y = y + offset + imgSize;
                }
            }
        }
    }

    private void drawToImgs() {
        x = offset;
        y = offset;

        int col = 0;
        int row = -1;
        int imgSize = Integer.parseInt(imgSizeComboBox.getValue().trim());

        // Reads the canvas's current size, so it splits whatever is drawn, either the folder grid
        // or a single imported image.
        double canvasWidth = canvas.getWidth();
        double canvasHeight = canvas.getHeight();

        // Split canvas into tile images
        tileImagesVbox.getChildren().clear();
        // Rows start at offset and step by offset + imgSize until they pass the height; for a
        // 111-high canvas with 32px tiles and gap 5, rows start at 5, 42 and 79, giving 3 rows of
        // columnCount tiles each.
        while(y < canvasHeight) {
            WritableImage writableImage = new WritableImage(imgSize, imgSize);
            // The viewport picks one tile's square from the canvas; it stays on the shared params
            // afterwards.
            params.setViewport(new Rectangle2D(x, y, imgSize, imgSize));
            img = canvas.snapshot(params, writableImage);

            imgView = new ImageView(img);
            imgView.setFitWidth(128);
            imgView.setFitHeight(128);
            tileImagesVbox.getChildren().add(imgView);

            x = x + offset + imgSize;

            col += 1;
            if(col == columnCount) {
                col = 0;
                x = offset;
                y = y + offset + imgSize;
                row += 1;
            }
        }
    }

    /**
     * Draws whatever image is in the img field, so callers set img just before calling.
     */
    private void drawImage(double x, double y, double width, double height) {
        graphicsContext.drawImage(img, x, y, width, height);
    }

    private void setNewCanvasSize(double width, double height) {
        canvas.setWidth(width);
        canvas.setHeight(height);
    }
}
