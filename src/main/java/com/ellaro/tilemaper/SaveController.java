/*
 * Writes the canvas to one PNG file, or writes each tile listed in the VBox to its own numbered
 * PNG in a chosen folder. Tiles are kept only if at least one pixel's RGB exactly equals white,
 * red, blue or green. Both paths turn JavaFX images into AWT images with SwingFXUtils and write
 * them with ImageIO.
 */
package com.ellaro.tilemaper;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

class SaveController {
    private FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("png files (*.png)", "*.png");
    private DirectoryChooser folderChooser = new DirectoryChooser();
    private File directory;

    public void saveCanvas(Canvas canvas, SnapshotParameters params) {
        FileChooser fileChooser = new FileChooser();
        Stage stage = new Stage();
        // Casting truncates fractional canvas sizes to whole pixels for the output image.
        int width = (int) canvas.getWidth();
        int height = (int) canvas.getHeight();

        fileChooser.getExtensionFilters().add(extFilter);
        File file = fileChooser.showSaveDialog(stage);

        if (file != null) {
            try {
                WritableImage writableImage = new WritableImage(width, height);
                params.setViewport(null); // whole canvas, not the last tile's viewport
                canvas.snapshot(params, writableImage);
                RenderedImage renderedImage = SwingFXUtils.fromFXImage(writableImage, null);
                ImageIO.write(renderedImage, "png", file);
            } catch (IOException ex) { }
        }
    }

    public void saveTilesToImages(Canvas canvas, SnapshotParameters params, VBox tileImagesVbox) {
        // The tiles come from the VBox children, which the caller fills with ImageViews, either
        // previews or split tiles.
        int length = tileImagesVbox.getChildren().size(); // Get element size fron vbox
        int width = (int) canvas.getWidth();
        int height = (int) canvas.getHeight();

        ImageView node;
        Image image;
        BufferedImage writeImage;
        BufferedImage bufferedImage;
        PixelGrabber pGrabber;
        int[] pixelArray;

        try {
            Stage stage = new Stage();
            // Everything below runs inside the try, so an IOException from any write stops the
            // remaining tiles.
            directory = folderChooser.showDialog(stage);

            System.out.println("Saving images to: " + directory);

            for (int a = 0; a < length; a++) {
                // Setup Objects
                boolean pixelFound = false;

                node = (ImageView) tileImagesVbox.getChildren().get(a);
                image = node.getImage();

                writeImage = SwingFXUtils.fromFXImage(image, null);

                pixelArray = new int[width * height];
                bufferedImage = SwingFXUtils.fromFXImage(image, null);
                // Copies the pixels into pixelArray as packed ARGB ints, one row of width values
                // after another.
                pGrabber = new PixelGrabber(bufferedImage, 0, 0, width, height, pixelArray, 0, width);

                // Get bufferedImage pixels
                pGrabber.grabPixels();

                // Check pixels for correct values
                for (int pixel : pixelArray) {
                    // The single-int Color constructor keeps only the RGB bits and makes alpha
                    // opaque, so the test below compares colour alone; fully transparent pixels
                    // read as black and never match.
                    Color color = new Color(pixel);

                    if(color.getRGB() == Color.WHITE.getRGB() ||
                       color.getRGB() == Color.RED.getRGB() ||
                       color.getRGB() == Color.BLUE.getRGB() ||
                       color.getRGB() == Color.GREEN.getRGB()) {
                        pixelFound = true;
                        break;
                    }
                }

                // Write image if it passed the pixel test.
                if (pixelFound == true) { ImageIO.write(writeImage, "png", new File(directory + "/" + (a + 1) + ".png")); }
            }

        } catch (IOException e) {
        } catch (InterruptedException e) {
        }
    }
}
