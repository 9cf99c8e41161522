import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * Paints menu, shop, transition and race screens, mixing 2D drawing with M3G rendering through
 * graphics3D.
 */
public final class SceneCanvas extends GameCanvas implements Runnable {

    public Thread thread = null;

    private void paintBattle(Graphics g) {
        // These states show the list over backBuffer instead of the 3D preview.
        if (keyAction == 17 || keyAction == 18 || keyAction == 19
                || keyAction == 24 || keyAction == 25) {
            g.drawImage(backBuffer, 0, 0, 20);
            paintList(g, 0, 8);
            return;
        } else {
            g.drawImage(hudImages[0], 0, 0, 20);
            // releaseTarget sits in finally so the target is let go even when render throws. The
            // exception is swallowed, so the 2D HUD below is still painted.
            try {
                ((Graphics3D) this.graphics3D).bindTarget(g, true, 0);
                ((Graphics3D) this.graphics3D).setViewport(78, scrollY + 0, 91, 50);
                ((Graphics3D) this.graphics3D).render((World) world);
            } catch (Exception ex) {
            } finally {
                ((Graphics3D) this.graphics3D).releaseTarget();
            }
            drawTable(g, codeTable[keyAction], 117, baseX2, 0, (byte) 4, true, 0);
            if (carY != 6) {
                g.setClip(76, scrollY - 8, 97, 11);
                g.drawImage(hudImages[1], 26, scrollY - 8, 20);
                // The shift binds looser than the subtraction, so the text is centred in the
                // 97-pixel box. The first byte of the glyph string is its width, so width 37
                // starts at 74 + 30 = 104.
                drawGlyphs(g, codeTable[1][carY], 74 + (97 - codeTable[1][carY][0] >> 1), scrollY, 0);
            }

            if ((keyAction == 21) || (keyAction == 20)) {
                byte found = -1;
                // picks the (cursor & 7)-th slot whose entry equals its own index
                for (byte slot = 0; slot < 5; ++slot) {
                    if (boneParents[slot] == slot && ++found == (cursor & 7)) {
                        found = slot;
                        break;
                    }
                }

                // Skipped only when none of slots 0..4 passes the test.
                if (found != -1) {
                    paintUnitStats(g, levelConfigs[found]);
                    drawGlyphs(g, codeTable[1][11], 4, screenHeight - 14 - 8 - 2, 0);
                    if (keyAction == 20) {
                        // The fields are read as unsigned 16-bit values. The price drops by half
                        // the current slot's field 9 and never goes below 0, so 1200 - (800 >> 1)
                        // gives 800.
                        drawNumber(g, Math.max(0, (levelConfigs[found][7] & 0xffff) - ((levelConfigs[currentSlot][9] & 0xffff) >> 1)), 72, screenHeight - 14 - 8 - 2, (byte) 4, 0);
                    } else {
                        drawNumber(g, levelConfigs[found][7] & 0xffff, 72, screenHeight - 14 - 8 - 2, (byte) 4, 0);
                    }
                }
            } else if ((keyAction == 15) || (keyAction == 16)) {
                paintUnitStats(g, carStats[currentSlot]);
                int markerCount = 0;

                for (int row = 0; row < codeTable[keyAction].length; ++row) {
                    int marker = 27;
                    // costTable rows hold six entries per item, and the sixth, at 6 * row + 5, is
                    // the price. Unaffordable rows get 29.
                    if (costTable[selectedSlot][6 * row + 5] > coins) {
                        marker = 29;
                    }

                    // Flag 1 or -1 overrides the affordability marker.
                    if (cellFlags[currentSlot][selectedSlot][row] == 1) {
                        marker = 28;
                    } else if (cellFlags[currentSlot][selectedSlot][row] == -1) {
                        marker = 30;
                    }

                    drawGlyphs(g, codeTable[1][marker], 4, carRoadX[row], 0);
                }

                drawGlyphs(g, codeTable[1][11], 4, screenHeight - 14 - 8 - 2, 0);
                drawNumber(g, costTable[selectedSlot][6 * (cursor & 7) + 5], 72, screenHeight - 14 - 8 - 2, (byte) 4, 0);
            }

            drawGlyphs(g, codeTable[1][10], 4, screenHeight - 14 - 2, 0);
            drawNumber(g, coins, 72, screenHeight - 14 - 2, (byte) 4, 0);
            g.setColor(-8355712);
            // The clip limits the fill to the bottom 14-pixel strip and stays set for
            // drawSelectionMarkers.
            g.setClip(0, screenHeight - 14, screenWidth, 14);
            g.fillRect(0, screenHeight - 14, screenWidth, 14);
            drawSelectionMarkers(g);
        }
    }

    /**
     * Draws one bar per blobData row against a 90-pixel outline at x 79.
     */
    private void paintUnitStats(Graphics g, short[] stats) {
        int barY = scrollY + 50 - 5;
        // keyAction 16 moves the bars 20 pixels lower.
        if (keyAction == 16) {
            barY += 20;
        }

        int barWidth = 0;
        drawTable(g, blobData, 72, barY, 10, (byte) 4, true, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        // Bars start 6 pixels above each text row and step 10, the same spacing drawTable uses
        // above.
        barY -= 6;

        int row;
        for (row = 0; row < blobData.length; ++row) {
            // Compared by reference, so each blobData row must be the very array held in
            // codeTable[1] to get its bar. A row matching none of the four keeps the previous
            // row's width, or 0 for the first row.
            if (blobData[row] == codeTable[1][23]) {
                // Each stat maps onto the 90-pixel outline drawn below. Here 100..300 becomes
                // 0..90, e.g. stats[1] = 200 gives (100 * 90) / 200 = 45.
                barWidth = (stats[1] - 100) * 90 / 200;
            } else if (blobData[row] == codeTable[1][24]) {
                barWidth = (stats[3] - 0) * 90 / 24;
            } else if (blobData[row] == codeTable[1][25]) {
                barWidth = (stats[5] - 10) * 90 / 118;
            } else if (blobData[row] == codeTable[1][26]) {
                barWidth = (stats[6] - 0) * 90 / 100;
            }

            g.setColor(-25600);
            g.fillRect(79, barY, barWidth, 6);
            g.setColor(-4210753);
            g.drawRect(79, barY, 90, 6);
            barY += 10;
        }
    }

    private void paintTransition(Graphics g) {
        // The transition phase lives in bits 8..15 of currentState.
        int phase = currentState >> 8 & 255;
        int[] pixels = null;
        int imageIndex = 1;
        int imgWidth = 0;
        int imgHeight = 0;
        int offsetX = 0;
        int offsetY = 0;
        int extraWidth = 0;
        int extraHeight = 0;
        int lift = 0;
        // Phase 8 leaves the frame untouched, with no clear at all.
        if (phase != 8) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setClip(0, 0, screenWidth, screenHeight);
            if (keyAction == 68) {
                int rowY = baseX2;
                int selected = cursor & 7;
                for (int item = 0; item < itemCount; ++item) {
                    // Centres the entry as (screenWidth - width) / 2. The second byte selects the
                    // row height from glyphMetrics[1].
                    int left = screenWidth - (blobData[item][0] & 255) >> 1;
                    drawGlyphs(g, blobData[item], left, rowY, 0);
                    if (selected == item) {
                        g.setColor(-25600);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.drawRect(left - 2, rowY - 4 - glyphMetrics[1][blobData[item][1]], (blobData[item][0] & 255) + 4, glyphMetrics[1][blobData[item][1]] + 6);
                    }

                    rowY += 13;
                }
            } else {
                switch (phase) {
                    case 1:
                    case 3: {
                        imageIndex = 1;
                        imgWidth = bannerImages[1].getWidth();
                        imgHeight = bannerImages[1].getHeight();
                        int pixelCount;
                        pixels = new int[pixelCount = imgWidth * imgHeight];
                        bannerImages[1].getRGB(pixels, 0, imgWidth, 0, 0, imgWidth, imgHeight);

                        // pixels other than the key colour fade in with animFrame
                        for (int index = 0; index < pixelCount; ++index) {
                            pixels[index] &= 16777215;
                            // The test uses the top nibble of each channel, so any colour whose
                            // masked value is 0xF000F0 counts as the key, not just one exact
                            // value.
                            if ((pixels[index] & 0xf0f0f0) != 15728880) {
                                // Only the low four bits of animFrame survive this shift, so 0..15
                                // gives alpha 0..240 (8 gives 128) and 16 wraps back to fully
                                // transparent. Key-colour pixels keep alpha 0 from the mask above.
                                pixels[index] |= animFrame << 4 << 24;
                            }
                        }
                        break;
                    }
                    case 2: {
                        imageIndex = 1;
                        imgWidth = bannerImages[1].getWidth();
                        imgHeight = bannerImages[1].getHeight();
                        int pixelCount;
                        pixels = new int[pixelCount = imgWidth * imgHeight];
                        bannerImages[1].getRGB(pixels, 0, imgWidth, 0, 0, imgWidth, imgHeight);

                        for (int index = 0; index < pixelCount; ++index) {
                            pixels[index] &= 16777215;
                            if ((pixels[index] & 0xf0f0f0) != 15728880) {
                                // Lifts each channel by 127, capped at 255, and forces full
                                // opacity. For example 60 becomes 187 and 200 becomes 255.
                                pixels[index] = 0xff000000 | Math.min(255, (pixels[index] >> 16 & 255) + 127) << 16 | Math.min(255, (pixels[index] >> 8 & 255) + 127) << 8 | Math.min(255, (pixels[index] >> 0 & 255) + 127) << 0;
                            }
                        }
                        break;
                    }
                    // Wipe: a line at row animFrame, with banner 0 clipped to the rows above it.
                    case 4:
                        g.setColor(-25600);
                        g.drawLine(0, animFrame, screenWidth, animFrame);
                        g.setClip(0, 0, screenWidth, animFrame - 1);
                        imageIndex = 0;
                        break;
                    // Banner 0 is drawn above the line and banner 3 below it.
                    case 5:
                        g.setColor(-25600);
                        g.drawLine(0, animFrame, screenWidth, animFrame);
                        g.setClip(0, 0, screenWidth, animFrame - 1);
                        imgWidth = bannerImages[0].getWidth();
                        imgHeight = bannerImages[0].getHeight();
                        g.drawImage(bannerImages[0], screenWidth - imgWidth >> 1, screenHeight - imgHeight >> 1, 20);
                        imageIndex = 3;
                        g.setClip(0, animFrame + 1, screenWidth, screenHeight - animFrame - 1);
                        break;
                    case 6:
                        imageIndex = 3;
                        break;
                    case 7: {
                        g.setColor(-8355712);
                        g.fillRect(0, screenHeight - 14, screenWidth, 14);
                        imageIndex = 3;
                        // Raises banner 3 by animFrame pixels.
                        lift = animFrame;
                        imgWidth = backBuffer.getWidth();
                        imgHeight = backBuffer.getHeight();
                        int pixelCount = imgWidth * imgHeight;
                        // pixels is filled only when animFrame is nonzero, and line 247 tests the
                        // same condition before drawing it.
                        if (animFrame != 0) {
                            pixels = new int[pixelCount];
                            backBuffer.getRGB(pixels, 0, imgWidth, 0, 0, imgWidth, imgHeight);

                            for (int index = 0; index < pixelCount; ++index) {
                                if (pixels[index] == -1) {
                                    // White pixels and the two matched colour groups fade in with
                                    // animFrame. Every other pixel is made fully transparent.
                                    pixels[index] = pixels[index] & 16777215 | animFrame << 4 << 24;
                                } else if (pixels[index] != -4210753 && (pixels[index] & 0xf0b0b0b0) != -256855888) {
                                    pixels[index] &= 16777215;
                                } else {
                                    pixels[index] = pixels[index] & 16777215 | animFrame << 4 << 24;
                                }
                            }
                        }
                        break;
                    }
                    case 8:
                        return;
                    default:
                        break;
                }

                // Phases 1 to 3 draw only the processed banner. Phase 7 goes on to draw banner 3
                // raised by lift with the faded layer over it.
                if (pixels != null && phase != 7) {
                    g.drawRGB(pixels, 0, imgWidth, screenWidth - imgWidth >> 1, screenHeight - imgHeight >> 1, imgWidth, imgHeight, true);
                    return;
                }

                int width = bannerImages[imageIndex].getWidth();
                int height = bannerImages[imageIndex].getHeight();
                g.drawImage(bannerImages[imageIndex], screenWidth - width >> 1, (screenHeight - height >> 1) - lift, 20);
                if (pixels != null && animFrame != 0) {
                    g.drawRGB(pixels, 0, width, screenWidth - width >> 1, screenHeight - height >> 1, width, height, true);
                }
            }
        }
    }

    private void paintState(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        switch (keyAction) {
            case 0:
            case 2:
            case 5:
            case 8:
            case 64:
                g.drawImage(this.hudImages[0], 0, 0, 20);
                drawTable(g, this.codeTable[keyAction], 117, this.baseX2, 0, (byte) 4, true, 0);
                if (this.carY != 6) {
                    g.setClip(76, this.scrollY - 8, 97, 11);
                    g.drawImage(this.hudImages[1], 26, this.scrollY - 8, 20);
                    drawGlyphs(g, this.codeTable[1][this.carY], 74 + (97 - this.codeTable[1][this.carY][0] >> 1), this.scrollY, 0);
                }
                if (keyAction == 64) {
                    for (int item = 0; item < this.itemCount; item++) {
                        // Each item's 34x34 clip selects frame item of the icon strip, on the row
                        // given by elapsedTimes[item].
                        g.setClip(135, this.carRoadX[this.elapsedTimes[item]] - 20, 34, 34);
                        g.drawImage(this.iconImages[3], 135 - 34 * item, this.carRoadX[this.elapsedTimes[item]] - 20, 20);
                        drawGlyphs(g, this.blobData[this.elapsedTimes[item]], 72 - this.blobData[this.elapsedTimes[item]][0], this.carRoadX[this.elapsedTimes[item]], 0);
                    }
                }
                g.setColor(-8355712);
                g.setClip(0, this.screenHeight - 14, this.screenWidth, 14);
                g.fillRect(0, this.screenHeight - 14, this.screenWidth, 14);
                drawSelectionMarkers(g);
                return;
            case 1:
            case 6:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 23:
            case 24:
            case 25:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            default:
                return;
            case 3:
            case 4:
            case 7:
            case 9:
            case 10:
            case 28:
            case 29:
            case 30:
            case 31:
            case 65:
            case 66:
            case 67:
                g.drawImage(this.backBuffer, 0, 0, 20);
                paintList(g, 0, 8);
                return;
            // These labels fall out of the switch into the 3D preview path below.
            case 22:
            case 26:
            case 27:
        }
        g.drawImage(this.hudImages[0], 0, 0, 20);
        try {
            ((Graphics3D) this.graphics3D).bindTarget(g, true, 0);
            ((Graphics3D) this.graphics3D).setViewport(78, this.scrollY + 0, 91, 50);
            ((Graphics3D) this.graphics3D).render((World) this.world);
        } catch (Exception ex) {
        } finally {
            ((Graphics3D) this.graphics3D).releaseTarget();
        }
        drawTable(g, this.codeTable[keyAction], 117, this.baseX2, 0, (byte) 4, true, 0);
        if (this.carY != 6) {
            g.setClip(76, this.scrollY - 8, 97, 11);
            g.drawImage(this.hudImages[1], 26, this.scrollY - 8, 20);
            drawGlyphs(g, this.codeTable[1][this.carY], 74 + (97 - this.codeTable[1][this.carY][0] >> 1), this.scrollY, 0);
        }
        if ((keyAction == 22) || (keyAction == 27)) {
            if (this.itemCount > 0) {
                int firstRow = 0;
                int secondRow = 0;
                paintUnitStats(g, this.carStats[this.cameraYaw]);
                if (keyAction == 27) {
                    drawGlyphs(g, this.codeTable[1][11], 4, this.screenHeight - 14 - 8 - 2, 0);
                    // The same halved field 9 is subtracted from the price in paintBattle when
                    // keyAction is 20. Here cameraYaw serves as the slot index.
                    drawNumber(g, (this.levelConfigs[this.cameraYaw][9] & 0xFFFF) >> 1, 72, this.screenHeight - 14 - 8 - 2, (byte) 4, 0);
                }
            }
        } else {
            paintUnitStats(g, this.carStats[this.currentSlot]);
        }
        drawGlyphs(g, this.codeTable[1][10], 4, this.screenHeight - 14 - 2, 0);
        drawNumber(g, this.coins, 72, this.screenHeight - 14 - 2, (byte) 4, 0);
        g.setColor(-8355712);
        g.setClip(0, this.screenHeight - 14, this.screenWidth, 14);
        g.fillRect(0, this.screenHeight - 14, this.screenWidth, 14);
        drawSelectionMarkers(g);
    }

    /**
     * With blobData present, labels are drawn at x 67 and values at x 76. Without it, the text is
     * centred on screenWidth >> 1.
     */
    private void paintList(Graphics g, int rowOffset, int textSpacing) {
        g.setColor(-8355712);
        g.fillRect(0, baseX2, screenWidth, contentHeight);

        if (blobData != null) {
            g.setColor(-25600);
            // pickedIndex acts as the row pitch here (it is also passed as drawTable spacing
            // below), so the bar sits cursor rows down.
            g.fillRect(0, baseX2 + rowOffset + 5 + pickedIndex * cursor, 69, 10);
            if (keyAction == 7) {
                int markerX = 76;

                // advance over the glyphs before the active one, skipping entry 0
                for (int index = 1; index < activeCount; ++index) {
                    // x accumulates the width of each preceding glyph plus the gap in
                    // glyphMetrics[2][0], starting from the same x of 76 as the text drawn below.
                    // For example, widths 5 and 6 with a gap of 1 put activeCount 3 at 76 + 6 + 7
                    // = 89.
                    markerX += glyphMetrics[0][codeTable[keyAction][1][index] & 255] + glyphMetrics[2][0];
                }

                g.fillRect(markerX - 1, baseX2 + 8 + 8 - 1, glyphMetrics[0][codeTable[keyAction][1][activeCount] & 255] + 2, 8);
            }
            drawTable(g, blobData, 67, baseX2 + rowOffset + 5 + 8, pickedIndex, (byte) 4, true, 0);
            drawTable(g, codeTable[keyAction], 76, baseX2 + 8 + 6, textSpacing, (byte) 1, true, 0);
        } else {
            drawTable(g, codeTable[keyAction], screenWidth >> 1, baseX2 + 8 + 6, textSpacing, (byte) 2, true, 0);
        }
    }

    /**
     * setCamera is needed because immediate-mode render(Node, Transform) uses the camera set here,
     * not the World's active camera. It must follow render(World).
     */
    private void renderOpponents() {
        ((Camera) camera).getCompositeTransform((Transform) cameraTransform);
        ((Graphics3D) graphics3D).setCamera((Camera) camera, (Transform) cameraTransform);
        int shownCount = 0;
        int hiddenCount = 0;
        Object firstPart = null;
        Object lastPart = null;

        for (int kart = 0; kart < opponentCount; ++kart) {
            // Karts can share one sceneGroups entry through kartParams[kart][0]. The pose and the
            // part visibility below are therefore set again for each kart just before its own
            // render.
            applyPose(kartParams[kart][0], 0, 0, 0, 0, 0);

            // The last child of the kart group is taken to be the group of switchable parts.
            int lastIndex = ((Group) sceneGroups[kartParams[kart][0]]).getChildCount() - 1;
            Group parts = (Group) ((Group) sceneGroups[kartParams[kart][0]]).getChild(lastIndex);
            int partCount = parts.getChildCount();
            for (int index = 0; index < partCount; ++index) {
                Node part = parts.getChild(index);
                // parts tagged 87 and 90 are switched by the opponent's state flags
                if (part.getUserID() == 87) {
                    if (opponentData[kart][1] == 0) {
                        part.setRenderingEnable(false);
                    } else {
                        part.setRenderingEnable(true);
                    }
                } else if (part.getUserID() == 90) {
                    if (opponentData[kart][0] == 0) {
                        part.setRenderingEnable(false);
                    } else {
                        part.setRenderingEnable(true);
                    }
                }
            }

            ((Graphics3D) this.graphics3D).render((Group) sceneGroups[kartParams[kart][0]], (Transform) kartTransforms[kart]);
        }

    }

    /**
     * Draws a 40x40 inset with backCamera. Texture and light changes made to shared appearances
     * here are undone at the end.
     */
    private void renderPreview(boolean withMarker, int offsetY) {
        Transform markerTransform = null;
        Mesh mesh = null;
        Appearance frontAppearance = null;
        Appearance rearAppearance = null;

        ((Graphics3D) this.graphics3D).setViewport(5, 5 + offsetY, 40, 40);
        ((Camera) backCamera).getCompositeTransform((Transform) cameraTransform);
        ((Graphics3D) this.graphics3D).setCamera((Camera) backCamera, (Transform) cameraTransform);
        Group model = (Group) ((Group) previewGroup).getChild(0);
        mesh = (Mesh) model.getChild(0);
        (frontAppearance = mesh.getAppearance(0)).setTexture(0, null);
        mesh = (Mesh) model.getChild(model.getChildCount() - 1);
        (rearAppearance = mesh.getAppearance(0)).setTexture(0, null);
        ((Light) ambientLight).setIntensity(1.0F);
        ((Graphics3D) this.graphics3D).clear(null);
        ((Graphics3D) this.graphics3D).render(model, null);
        if (withMarker) {
            markerTransform = new Transform();
            markerTransform.postTranslate(0.0F, 2.0F, 0.0F);

            Group marker = (Group) previewMarker;
            ((Graphics3D) this.graphics3D).render(marker, markerTransform);
        }

        // Restored only when both renders return normally. A throw skips straight to the caller's
        // catch and leaves the textures off and the intensity at 1.
        frontAppearance.setTexture(0, (Texture2D) previewTexture);
        rearAppearance.setTexture(0, (Texture2D) previewTexture);
        ((Light) ambientLight).setIntensity(3.0F);
    }

    /**
     * Renders the world, the opponents and the marked preview into the band between 10 pixels at
     * the top and 18 at the bottom. HUD, radar and overlays are drawn afterwards.
     */
    private void paintScene(Graphics g) {
        g.setClip(0, 10, this.screenWidth, this.screenHeight - 28);

        try {
            ((Graphics3D) this.graphics3D).setViewport(0, 10, this.screenWidth, this.screenHeight - 28);
            ((Graphics3D) this.graphics3D).bindTarget(g, true, 0);
            ((Graphics3D) this.graphics3D).render((World) this.world);
            this.renderOpponents();
            this.renderPreview(true, 10);
        } catch (Exception ex) {
        } finally {
            ((Graphics3D) this.graphics3D).releaseTarget();
        }

        this.drawHud(g, true, 28);
        this.drawRadar(g, false, 10);
        // keyAction 34 and above paint a countdown, a glyph string, results or a paused list over
        // the scene.
        if (keyAction >= 34) {
            g.setClip(0, 0, this.screenWidth, this.screenHeight);

            if (keyAction == 37) {
                drawGlyphs(g, new byte[]{0, 49, 57, 71}, this.screenWidth >> 1, this.screenHeight >> 1, 0);
                return;
            } else if (this.keyAction < 37) {
                // Counts down as keyAction advances: 34 shows 3, 35 shows 2, 36 shows 1.
                drawNumber(g, 3 - this.keyAction + 34, this.screenWidth >> 1, this.screenHeight >> 1, (byte) 4, 0);
                return;
            } else if (keyAction == 38) {
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                int pixelCount;
                int[] overlay = new int[pixelCount = this.screenWidth * this.screenHeight];

                // The translucent full-screen layer is allocated again on every paint, at one int
                // per pixel.
                for (int index = 0; index < pixelCount; ++index) {
                    overlay[index] = -1996488705;
                }

                g.drawRGB(overlay, 0, this.screenWidth, 0, 0, this.screenWidth, this.screenHeight, true);
                this.paintList(g, 37 * (this.opponentCount + 1), -1);

                // colorTable holds 1-based finishing places and has three entries, so this relies
                // on opponentCount + 1 being at most 3.
                for (int place = 0; place < this.opponentCount + 1; ++place) {
                    for (int racer = 0; racer < this.opponentCount + 1; ++racer) {
                        if (this.colorTable[racer] == place + 1) {
                            g.setClip(5, this.baseX2 + 3 + 37 * place, 34, 34);
                            // iconImages[3] is a strip of 34-pixel frames. The 34x34 clip together
                            // with the negative x offset shows frame elapsedTimes[racer].
                            g.drawImage(this.iconImages[3], 5 - this.elapsedTimes[racer] * 34, this.baseX2 + 3 + 37 * place, 20);
                        }
                    }
                }
                return;
            } else {
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                int pixelCount;
                int[] overlay = new int[pixelCount = this.screenWidth * this.screenHeight];

                for (int index = 0; index < pixelCount; ++index) {
                    overlay[index] = -1996488705;
                }

                g.drawRGB(overlay, 0, this.screenWidth, 0, 0, this.screenWidth, this.screenHeight, true);
                paintList(g, 0, 8);
                return;
            }
        }
    }

    private void paintDialog(Graphics g) {
        g.setClip(0, 10, this.screenWidth, this.screenHeight - 28);

        try {
            ((Graphics3D) this.graphics3D).setViewport(0, 10, this.screenWidth, this.screenHeight - 28);
            ((Graphics3D) this.graphics3D).bindTarget(g, true, 0);
            ((Graphics3D) this.graphics3D).render((World) this.world);
            this.renderPreview(false, 10);
        } catch (Exception ex) {
        } finally {
            ((Graphics3D) this.graphics3D).releaseTarget();
        }

        this.drawHud(g, false, 28);
        this.drawRadar(g, true, 10);
        // keyAction -1 means no overlay.
        if (this.keyAction != -1) {
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            int pixelCount;
            int[] overlay = new int[pixelCount = this.screenWidth * this.screenHeight];

            for (int index = 0; index < pixelCount; ++index) {
                overlay[index] = -1996488705;
            }

            g.drawRGB(overlay, 0, this.screenWidth, 0, 0, this.screenWidth, this.screenHeight, true);
            if (keyAction == 32 || keyAction == 52 || keyAction == 53 || keyAction == 54 || keyAction == 55 || keyAction == 56 || keyAction == 57 || keyAction == 62 || keyAction == 63 || keyAction == 58 || keyAction == 59 || keyAction == 60 || keyAction == 61) {
                paintList(g, 37, 8);
                g.setClip(5, this.baseX2 + 5, 34, 34);
                // List starts 37 pixels lower to make room for this 34x34 icon, which is frame
                // selectedSlot + 1 of the strip.
                g.drawImage(this.iconImages[3], 5 - (this.selectedSlot + 1) * 34, this.baseX2 + 5, 20);
                return;
            }
            paintList(g, 0, 8);
        }
    }

    private static DMNRMIDlet midlet = null;
    private static int tickCount = 0;
    private static int[] boneIndicesA;
    private static int[] boneIndicesB;
    public static int cursor;
    public static int currentState;
    public static short screenWidth;
    public static short screenHeight;
    public static int animFrame = 0;
    public static int selectedIndex = -1;
    public static int hitIndex = -1;
    private static Image[] bannerImages;
    private static byte[][] glyphMetrics;
    private static Image[] hudImages;
    public static int bannerHeight;
    public static int itemCount;
    private static byte[][][] codeTable;
    public static int keyAction;
    public static int baseX2;
    public static int contentHeight;
    public static int pickedIndex;
    private static byte[][] blobData;
    private static Image[] iconImages;
    public static int cameraYaw;
    public static int[] carRoadX;
    public static int scrollY;
    public static int carY;
    public static int activeCount;
    public static int selectedSlot;
    public static short[][] carStats;
    public static short[] boneParents;
    public static int currentSlot;
    public static int coins;
    private static byte[][][] cellFlags;
    private static short[][] costTable;
    private static short[][] levelConfigs;
    private static short[][] kartParams;
    private static int opponentCount = 0;
    private static int[][] opponentData;
    public Object graphics3D = null;
    private static Object world = null;
    private static Object camera = null;
    private static Object backCamera = null;
    private static Object ambientLight = null;
    private static Object[] sceneGroups = null;
    private static Object previewGroup = null;
    private static Object cameraTransform = null;
    private static Object previewTexture = null;
    private static Object previewMarker = null;
    private static Object[] kartTransforms = null;
    private static int[] colorTable = new int[3];
    private static int[] elapsedTimes = null;
    private static Image backBuffer;
}
