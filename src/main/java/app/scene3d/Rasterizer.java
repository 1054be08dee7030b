/*
 * Draws a MeshModel into the caller's int pixel array, one triangle at a time in software.
 * setTarget binds the array and its size, and setRotation, setFocalLength and zoomOut set the
 * camera. render moves each vertex into view space, projects it, and stores its screen position
 * and attributes in 18.14 fixed point. It then splits each triangle at its middle vertex into two
 * flat-edged halves for the span drawers. Active meshes take a per-bone path with texture lookups;
 * other meshes are fan-triangulated and drawn with Gouraud color or a per-pixel map call. Drawn
 * triangles grow a dirty rectangle that clearBuffer zeroes and then empties, so clearBuffer
 * belongs between frames.
 */
package app.scene3d;

import unnamed.RecordStoreCodec;

public final class Rasterizer {
   /**
    * Copied from mesh.active on each render; when true, render takes the per-group textured path
    * instead of the fan-triangulated one.
    */
   private boolean skinned = true;
   /**
    * Chooses projectPerspective over projectOrthographic for every vertex that render projects.
    */
   private boolean perspective = true;
   /**
    * World units that projectOrthographic maps to 240 pixels; 10 gives 24 pixels per unit.
    */
   private double orthoExtent = 10.0D;
   /**
    * Receives the first column of the view matrix at the start of each render; being static, it is
    * shared by every instance.
    */
   private static double[] cameraColumn = new double[]{0.0D, 0.0D, 0.0D};
   // projected vertices in 18.14 fixed point: x, y, z, r, g, b, then extra attributes
   private int[][] screenVerts;
   /**
    * View-space positions before projection, grown the same way as screenVerts; the near-plane
    * test reads slot 2 of each row.
    */
   private double[][] viewVerts;
   private double[] scratch;
   /**
    * A vertex is culled when its view z plus this margin exceeds focalLength. For drawn vertices
    * this keeps focalLength - z at 1.5 or more, so the reciprocal depth stays at most 1/1.5.
    */
   private double nearMargin;
   /**
    * Per-pixel record handed to the map in drawSpanGouraud: slot 0 is x, slot 1 is y, slots 3 to 5
    * are color and slot 6 onward are extras.
    */
   private int[] spanAttrs;
   /**
    * Left-edge and right-edge values, their per-row steps, and the per-pixel step across a row,
    * for attribute slots 6 and up in drawSpanGouraud.
    */
   private int[] leftAttrs;
   private int[] leftStep;
   private int[] rightAttrs;
   private int[] rightStep;
   private int[] rowStep;
   /**
    * ORed into each additively blended pixel that survives the darkness cutoff in
    * drawSpanTextured.
    */
   private int alphaMask;
   /**
    * Camera rotation, rebuilt by setRotation and reset to identity by setTarget; render
    * premultiplies it into every model or bone matrix.
    */
   private Matrix4 viewMatrix;
   private Matrix4 tempMatrix;
   /**
    * Distance from the origin to the eye along z; it sets both the perspective strength and the
    * near-cull plane.
    */
   private double focalLength;
   /**
    * Divides projected offsets from the screen center; zoomOut raises it.
    */
   private double viewScale;
   private MeshModel mesh;
   private int[] pixels;
   private int width;
   private int height;
   /**
    * Dirty rectangle in whole pixels. A minY of -1 means no clear has run yet, so clearBuffer
    * wipes the whole target. After each clear, min is above max until a triangle is drawn.
    */
   private int minY;
   private int maxY;
   private int minX;
   private int maxX;
   private int counter;
   private double[] normal;
   /**
    * The model-view matrix with each axis column divided by its squared length, used to turn
    * vertex normals.
    */
   private Matrix4 normalMatrix;
   private Matrix4 modelViewMatrix;
   private Matrix4 boneMatrix;
   /**
    * The current triangle's corners sorted by screen y. splitVert is the point on the
    * top-to-bottom edge at the middle corner's height.
    */
   private int[] topVert;
   private int[] midVert;
   private int[] splitVert;
   private int[] bottomVert;

   public Rasterizer() {
      new Matrix4();
      // scratch, the span arrays and splitVert hold 8 entries, which caps stride at 8.
      // Slots 0 to 2 are position, 3 to 5 color, and extra attributes start at 6.
      this.scratch = new double[8];
      this.nearMargin = 1.5D;
      this.spanAttrs = new int[8];
      this.leftAttrs = new int[8];
      this.leftStep = new int[8];
      this.rightAttrs = new int[8];
      this.rightStep = new int[8];
      this.rowStep = new int[8];
      this.alphaMask = -805306368;
      this.viewMatrix = new Matrix4();
      this.tempMatrix = new Matrix4();
      this.focalLength = 10.0D;
      this.viewScale = 1.0D;
      double[] eye = new double[]{0.0D, 0.0D, this.focalLength};
      double[] target = new double[]{0.0D, 0.0D, 0.0D};
      double[] up = new double[]{0.0D, 1.0D, 0.0D};
      // The -1 sentinel makes the first clearBuffer cover the full buffer.
      this.minY = -1;
      this.counter = 0;
      this.normal = new double[3];
      this.normalMatrix = new Matrix4();
      this.modelViewMatrix = new Matrix4();
      this.boneMatrix = new Matrix4();
      this.splitVert = new int[8];
   }

   /**
    * Binds the caller's pixel array, swaps in an empty MeshModel, resets the camera rotation and
    * clears. Pixels are indexed y * width + x, so the array needs width * height entries. The
    * first call clears all of it; later calls clear only the last dirty rectangle, clamped to the
    * new size.
    */
   public final void setTarget(int width, int height, int[] pixels) {
      this.mesh = new MeshModel();
      this.pixels = pixels;
      this.width = width;
      this.height = height;
      Matrix4.copyIdentityTo(this.viewMatrix);
      this.clearBuffer();
   }

   /**
    * Rebuilds the view matrix from identity: a yaw about Y, then a pitch about X, each folded in
    * through premultiplyBy. Earlier rotations therefore do not accumulate.
    */
   public final void setRotation(double yaw, double pitch) {
      Matrix4.copyIdentityTo(this.viewMatrix);
      Matrix4.copyIdentityTo(this.tempMatrix);
      this.tempMatrix.rotateY(yaw);
      this.viewMatrix.premultiplyBy(this.tempMatrix);
      Matrix4.copyIdentityTo(this.tempMatrix);
      this.tempMatrix.rotateX(pitch);
      this.viewMatrix.premultiplyBy(this.tempMatrix);
   }

   /**
    * Used by the next render, both in projection and in the near-cull test.
    */
   public final void setFocalLength(double focalLength) {
      this.focalLength = focalLength;
   }

   /**
    * Starting from 1.0, three calls give about 1.372, so on-screen offsets shrink to about 73
    * percent.
    */
   public final void zoomOut() {
      // A larger viewScale shrinks the view, and each call shrinks it further.
      this.viewScale /= 0.9D;
   }

   /**
    * Replaces z with the reciprocal depth 1/(focalLength - z) and scales x and y by it around the
    * screen center. Both axes use width so pixels stay square, and y is negated so positive y
    * points up. With width 640, focalLength 10, viewScale 1 and point (1, 0, 0), z becomes 0.1 and
    * x becomes 320 + 640 * 0.1 = 384. The center uses integer division, so a width of 641 also
    * centers at 320.
    */
   private void projectPerspective(double[] point) {
      point[2] = 1.0D / (this.focalLength - point[2]);
      point[0] = (double)(this.width / 2) + (double)this.width * (0.0D / this.focalLength + point[2] * point[0]) / this.viewScale;
      point[1] = (double)(this.height / 2) - (double)this.width * (0.0D / this.focalLength + point[2] * point[1]) / this.viewScale;
   }

   /**
    * Sets depth to 0 and maps orthoExtent world units to 240 pixels from the center, with y again
    * negated.
    */
   private void projectOrthographic(double[] point) {
      point[2] = 0.0D;
      point[0] = (double)(this.width / 2) + 240.0D * point[0] / this.orthoExtent;
      point[1] = (double)(this.height / 2) - 240.0D * point[1] / this.orthoExtent;
   }

   public final void resetCounter() {
      this.counter = 0;
   }

   /**
    * Draws one mesh with the current camera; nothing is drawn if faceIndices or vertices is null.
    * Both paths grow screenVerts and viewVerts only when they are too short. The buffers are
    * therefore reused across meshes and can hold rows beyond the current vertex count.
    */
   public final void render(MeshModel mesh) {
      cameraColumn[0] = this.viewMatrix.get(0, 0);
      cameraColumn[1] = this.viewMatrix.get(1, 0);
      cameraColumn[2] = this.viewMatrix.get(2, 0);
      this.mesh = mesh;
      this.skinned = this.mesh.active;
      // baseTransform is overwritten from transform on every call; only the non-active path reads
      // it.
      this.mesh.baseTransform.copyFrom(this.mesh.transform);
      if (mesh.faceIndices != null && mesh.vertices != null) {
         if (this.skinned) {
            // Reallocation happens only when the row count or row 0's width is too small; a larger
            // buffer is kept as is.
            if (this.screenVerts == null
               || this.screenVerts.length < mesh.vertices.length
               || this.screenVerts[0].length < mesh.stride) {
               this.screenVerts = new int[mesh.vertices.length][mesh.stride];
            }

            if (this.viewVerts == null
               || this.viewVerts.length < mesh.vertices.length
               || this.viewVerts[0].length < mesh.stride) {
               this.viewVerts = new double[mesh.vertices.length][mesh.stride];
            }

            // Each group lists the vertices moved by one bone matrix. A vertex listed in several
            // groups keeps the last group's result.
            for(int bone = 0; bone < mesh.groups.length; bone++) {
               this.boneMatrix.copyFrom(mesh.matrices[bone]);
               // boneMatrix becomes the bone matrix combined with the camera rotation.
               this.boneMatrix.premultiplyBy(this.viewMatrix);

               for(int entry = 0; entry < mesh.groups[bone].length; entry++) {
                  int vertex = mesh.groups[bone][entry];
                  double[] source = mesh.vertices[vertex];
                  // rotate around the bone pivot
                  transformPoint(
                     this.boneMatrix,
                     source[0] - this.mesh.frames[bone][3],
                     source[1] - this.mesh.frames[bone][4],
                     source[2] - this.mesh.frames[bone][5],
                     1.0D,
                     this.scratch
                  );
                  this.scratch[0] += this.mesh.frames[bone][3];
                  this.scratch[1] += this.mesh.frames[bone][4];
                  this.scratch[2] += this.mesh.frames[bone][5];
                  // viewVerts keeps the unprojected position for the near-plane test below, while
                  // projection works on scratch in place.
                  this.viewVerts[vertex][0] = this.scratch[0];
                  this.viewVerts[vertex][1] = this.scratch[1];
                  this.viewVerts[vertex][2] = this.scratch[2];
                  if (this.perspective) {
                     this.projectPerspective(this.scratch);
                  } else {
                     this.projectOrthographic(this.scratch);
                  }

                  // Reciprocal depth is scaled by 131072: a point 10 units in front of the eye
                  // gives 0.1 * 131072 = 13107 before the 14-bit shift.
                  this.scratch[2] = this.scratch[2] * 131072.0D;

                  for(int axis = 0; axis < 3; axis++) {
                     // The cast truncates to a whole pixel before shifting, so screen x and y
                     // carry no sub-pixel fraction: 384.7 becomes 384 << 14 = 6291456.
                     this.screenVerts[vertex][axis] = (int)this.scratch[axis] << 14;
                  }

                  // Extra attributes become 14-bit fixed point, so 0.5 becomes 8192. Color slots 3
                  // to 5 are not written on this path.
                  for(int attr = 6; attr < source.length; attr++) {
                     this.screenVerts[vertex][attr] = (int)(source[attr] * 16384.0D);
                  }
               }
            }

            for(int group = 0; group < mesh.lines.length; group++) {
               // lines rows hold start, count and a flag. Only groups flagged 1 are drawn,
               // each face as one triangle from its first three indices.
               if (mesh.lines[group][2] == 1) {
                  for(int face = mesh.lines[group][0];
                     face < mesh.lines[group][0] + mesh.lines[group][1];
                     face++
                  ) {
                     int[] indices = mesh.faceIndices[face];
                     int first = indices[0];
                     int second = indices[1];
                     int third = indices[2];
                     // Bit mask of corners past the near margin, with bits 1, 2 and 4 for the
                     // three corners. Any set bit drops the whole triangle.
                     int clipped = 0;
                     int[] v0 = this.screenVerts[first];
                     int[] v1 = this.screenVerts[second];
                     int[] v2 = this.screenVerts[third];
                     // skip triangles with a vertex too close to the focal plane
                     if (this.viewVerts[first][2] + this.nearMargin > this.focalLength) {
                        clipped++;
                     }

                     if (this.viewVerts[second][2] + this.nearMargin > this.focalLength) {
                        clipped += 2;
                     }

                     if (this.viewVerts[third][2] + this.nearMargin > this.focalLength) {
                        clipped += 4;
                     }

                     // When mesh.isReady() is true, back faces are drawn too.
                     if (clipped == 0 && (mesh.isReady() || !isBackFacing(v0, v1, v2))) {
                        // top and bottom are the indices of the smallest and largest y. Because 0,
                        // 1 and 2 sum to 3, the middle index is what remains. If all three y are
                        // equal, both picks give 2, top equals bottom, and the flat triangle is
                        // skipped.
                        int top = v0[1] < v1[1] ? (v0[1] < v2[1] ? 0 : 2) : (v1[1] < v2[1] ? 1 : 2);
                        int bottom = v0[1] > v1[1] ? (v0[1] > v2[1] ? 0 : 2) : (v1[1] > v2[1] ? 1 : 2);
                        int middle = 3 - (top + bottom);
                        if (top != bottom) {
                           this.topVert = top == 0 ? v0 : (top == 1 ? v1 : v2);
                           this.midVert = middle == 0 ? v0 : (middle == 1 ? v1 : v2);
                           this.bottomVert = bottom == 0 ? v0 : (bottom == 1 ? v1 : v2);
                           // The bounding box, in whole pixels and unclamped, widens the dirty
                           // rectangle that clearBuffer wipes.
                           this.minX = Math.min(this.minX, Math.min(Math.min(v0[0], v1[0]), v2[0]) >> 14);
                           this.maxX = Math.max(this.maxX, Math.max(Math.max(v0[0], v1[0]), v2[0]) >> 14);
                           this.minY = Math.min(this.minY, Math.min(Math.min(v0[1], v1[1]), v2[1]) >> 14);
                           this.maxY = Math.max(this.maxY, Math.max(Math.max(v0[1], v1[1]), v2[1]) >> 14);
                           // ratio places the middle corner along the long top-to-bottom edge.
                           // With top y 0, middle 10 and bottom 40 it is 0.25, so splitVert lies a
                           // quarter of the way down that edge in every attribute.
                           double ratio = (double)(this.midVert[1] - this.topVert[1]) / (double)(this.bottomVert[1] - this.topVert[1]);

                           for(int attr = 0; attr < mesh.stride; attr++) {
                              this.splitVert[attr] = (int)((double)this.topVert[attr] + ratio * (double)(this.bottomVert[attr] - this.topVert[attr]));
                           }

                           // The middle corner and splitVert lie on the same row, so whichever has
                           // the smaller x is the left edge of both halves. If their x values are
                           // equal, neither half is drawn.
                           if (this.midVert[0] < this.splitVert[0]) {
                              this.drawSpanTextured(this.topVert, this.topVert, this.midVert, this.splitVert, mesh);
                              this.drawSpanTextured(this.midVert, this.splitVert, this.bottomVert, this.bottomVert, mesh);
                           }

                           if (this.midVert[0] > this.splitVert[0]) {
                              this.drawSpanTextured(this.topVert, this.topVert, this.splitVert, this.midVert, mesh);
                              this.drawSpanTextured(this.splitVert, this.midVert, this.bottomVert, this.bottomVert, mesh);
                           }
                        }
                     }
                  }
               }
            }

            return;
         }

         // Non-active path: the same grow-only buffers, then one model-view matrix for the whole
         // mesh.
         if (this.screenVerts == null
            || this.screenVerts.length < mesh.vertices.length
            || this.screenVerts[0].length < mesh.stride) {
            this.screenVerts = new int[mesh.vertices.length][mesh.stride];
         }

         if (this.viewVerts == null
            || this.viewVerts.length < mesh.vertices.length
            || this.viewVerts[0].length < mesh.stride) {
            this.viewVerts = new double[mesh.vertices.length][mesh.stride];
         }

         this.modelViewMatrix.copyFrom(mesh.baseTransform);
         this.modelViewMatrix.premultiplyBy(this.viewMatrix);
         this.normalMatrix.copyFrom(this.modelViewMatrix);

         // For a column of length s, dividing by s squared leaves the axis direction with length
         // 1/s, so normals shrink along stretched axes. A uniform scale of 2 gives columns of
         // length 0.5. transformVertex passes the turned normal to RecordStoreCodec.normalize
         // afterwards.
         for(int column = 0; column < 3; column++) {
            double lengthSquared = 0.0D;

            for(int row = 0; row < 3; row++) {
               double value = this.normalMatrix.get(row, column);
               lengthSquared += value * value;
            }

            for(int row = 0; row < 3; row++) {
               this.normalMatrix.set(row, column, this.normalMatrix.get(row, column) / lengthSquared);
            }
         }

         MeshModel.defaultValue();
         mesh.computeNormals();

         // Slot 3 of each row ends as 1234567, which is not a multiple of 16384, so no shaded
         // value (int)c << 14 can equal it. transformVertex relies on this to shade each vertex at
         // most once per render.
         for(int vertex = 0; vertex < mesh.vertices.length; vertex++) {
            double[] source = mesh.vertices[vertex];
            // scratch is projected in place, while viewVerts keeps the unprojected copy used by
            // the near test.
            transformPoint(this.modelViewMatrix, source[0], source[1], source[2], 1.0D, this.scratch);
            transformPoint(this.modelViewMatrix, source[0], source[1], source[2], 1.0D, this.viewVerts[vertex]);
            if (this.perspective) {
               this.projectPerspective(this.scratch);
            } else {
               this.projectOrthographic(this.scratch);
            }

            this.scratch[2] = this.scratch[2] * 131072.0D;

            for(int axis = 0; axis < 3; axis++) {
               this.screenVerts[vertex][axis] = (int)this.scratch[axis] << 14;
            }

            // Extra attributes go to three places: raw values into viewVerts and scratch,
            // fixed-point values into screenVerts.
            for(int attr = 6; attr < source.length; attr++) {
               this.viewVerts[vertex][attr] = source[attr];
               this.scratch[attr] = source[attr];
               this.screenVerts[vertex][attr] = (int)(source[attr] * 16384.0D);
            }

            // marks the vertex as not yet shaded
            this.screenVerts[vertex][3] = 1234567;
         }

         // A face with n indices gives n - 2 triangles, (0,1,2), (0,2,3) and so on. A quad gives
         // two, a face with fewer than three indices gives none, and null faces are skipped.
         for(int face = 0; face < mesh.faceIndices.length; face++) {
            int[] indices;
            if ((indices = mesh.faceIndices[face]) != null) {
               // fan triangulation of the polygon
               for(int corner = 1; corner < indices.length - 1; corner++) {
                  int first = indices[0];
                  int second = indices[corner];
                  int third = indices[corner + 1];
                  int clipped = 0;
                  if (this.viewVerts[first][2] + this.nearMargin > this.focalLength) {
                     clipped++;
                  }

                  if (this.viewVerts[second][2] + this.nearMargin > this.focalLength) {
                     clipped += 2;
                  }

                  if (this.viewVerts[third][2] + this.nearMargin > this.focalLength) {
                     clipped += 4;
                  }

                  if (clipped == 0) {
                     this.drawTriangle(mesh, first, second, third);
                  }
               }
            }
         }
      }
   }

   /**
    * Row-major offset; every caller clamps x and y to the buffer first.
    */
   private int pixelIndex(int x, int y) {
      return y * this.width + x;
   }

   /**
    * Zeroes the dirty rectangle, clamped to the buffer, then sets it empty with min above max so
    * the next triangles rebuild it. If nothing was drawn since the last clear, rows and columns
    * come out negative and no pixel is touched.
    */
   public final void clearBuffer() {
      if (this.minY == -1) {
         this.minX = 0;
         this.maxX = this.width - 1;
         this.minY = 0;
         this.maxY = this.height - 1;
      }

      // Each assignment inside the expression also stores the clamped bound back in its field.
      int left = this.minX = Math.max(this.minX, 0);
      int right = this.maxX = Math.min(this.maxX, this.width - 1);
      int top = this.minY = Math.max(this.minY, 0);
      int rows = (this.maxY = Math.min(this.maxY, this.height - 1)) + 1 - top;
      int columns = right + 1 - left;

      for(int y = top; y < top + rows; y++) {
         int index = this.pixelIndex(left, y);

         for(int x = left; x < left + columns; x++) {
            this.pixels[index++] = 0;
         }
      }

      this.minX = this.width + 1;
      this.maxX = -1;
      this.minY = this.height + 1;
      this.maxY = -1;
   }

   /**
    * Fills one flat-edged half. The left edge runs from topLeft to bottomLeft and the right edge
    * from topRight to bottomRight; both bottoms are taken to share bottomLeft's row. Texture u and
    * v come from slots 6 and 7 in 14-bit fixed point and are stepped linearly in screen space.
    */
   private void drawSpanTextured(int[] topLeft, int[] topRight, int[] bottomLeft, int[] bottomRight, MeshModel mesh) {
      int[] pixels = this.pixels;
      int[] texels = mesh.map.getPixels();
      int shift = mesh.map.getRowShift();
      int startY = topLeft[1] >> 14;
      int endY;
      // Halves lying wholly below or above the screen are dropped. rows <= 0 also returns before
      // any division by rows.
      if ((endY = bottomLeft[1] >> 14) >= 0 && startY < this.height) {
         int rows;
         if ((rows = endY - startY) <= 0) {
            return;
         }

         int leftX = topLeft[0];
         int leftU = topLeft[6];
         int leftV = topLeft[7];
         // Per-row increments in fixed point: an edge moving 100 pixels over 50 rows steps by
         // 1638400 / 50 = 32768, which is two pixels a row.
         int leftXStep = (bottomLeft[0] - topLeft[0]) / rows;
         int leftUStep = (bottomLeft[6] - topLeft[6]) / rows;
         int leftVStep = (bottomLeft[7] - topLeft[7]) / rows;
         int rightX = topRight[0];
         int rightU = topRight[6];
         int rightV = topRight[7];
         int rightXStep = (bottomRight[0] - topRight[0]) / rows;
         int rightUStep = (bottomRight[6] - topRight[6]) / rows;
         int rightVStep = (bottomRight[7] - topRight[7]) / rows;
         int uStep = 0;
         int vStep = 0;
         // Clipping at the top advances both edges by -startY rows, so a startY of -3 adds three
         // steps.
         if (startY < 0) {
            leftX -= leftXStep * startY;
            leftU -= leftUStep * startY;
            leftV -= leftVStep * startY;
            rightX -= rightXStep * startY;
            rightU -= rightUStep * startY;
            rightV -= rightVStep * startY;
            startY = 0;
         }

         // endY is exclusive, so the row at the middle corner is drawn only by the lower half,
         // never twice.
         int lastY = Math.min(endY, this.height);

         for(int y = startY; y < lastY; y++) {
            int x = leftX >> 14;
            int spanEnd;
            int spanWidth = (spanEnd = rightX >> 14) - x;
            int u = leftU;
            int v = leftV;
            // Steps are recomputed only for rows with positive width; other rows draw no pixels.
            if (spanWidth > 0) {
               uStep = (rightU - leftU) / spanWidth;
               vStep = (rightV - leftV) / spanWidth;
            }

            // Clipping at the left advances u and v by -x pixels, the same way rows are advanced
            // above.
            if (x < 0) {
               u -= uStep * x;
               v -= vStep * x;
               x = 0;
            }

            int lastX = Math.min(spanEnd, this.width);
            int index = this.pixelIndex(x, y);

            for(; x < lastX; x++) {
               int texel;
               try {
                  // Shifting by 14 - shift scales a 0-to-1 coordinate to 0 to 2^shift texels, and
                  // the row is multiplied by 2^shift. With shift 8, u = 8192 (0.5) gives column
                  // 128. An index outside the texel array is caught and drawn as 0.
                  texel = texels[(v >> 14 - shift << shift) + (u >> 14 - shift)];
               } catch (Exception e) {
                  texel = 0;
               }

               // this.mesh is the mesh that render was given, the same object as the mesh
               // argument.
               if (this.mesh.sorted) {
                  this.pixels[index] = texel;
               } else {
                  // additive blend with the existing pixel
                  int red = (pixels[index] >> 16 & 255) + (texel >> 16 & 255) + 20;
                  int green = (pixels[index] >> 8 & 255) + (texel >> 8 & 255) + 20;
                  int blue = (pixels[index] & 255) + (texel & 255) + 20;
                  if (red > 255) {
                     red = 255;
                  }

                  if (green > 255) {
                     green = 255;
                  }

                  if (blue > 255) {
                     blue = 255;
                  }

                  // Each channel gets the pixel value plus the texel value plus 20, capped at 255,
                  // and a total of 80 or less clears the pixel. A black texel on a black pixel
                  // gives 20 + 20 + 20 = 60 and stays 0. A texel of (10,10,10) gives 30 per
                  // channel, a total of 90, and is kept.
                  if (red + green + blue > 80) {
                     pixels[index] = this.alphaMask | red << 16 | green << 8 | blue;
                  } else {
                     pixels[index] = 0;
                  }
               }

               u += uStep;
               v += vStep;
               index++;
            }

            leftX += leftXStep;
            leftU += leftUStep;
            leftV += leftVStep;
            rightX += rightXStep;
            rightU += rightUStep;
            rightV += rightVStep;
         }
      }
   }

   /**
    * Shades a vertex at most once per render: it checks the slot 3 sentinel first and replaces it
    * at the end with the fixed-point color. The normal in source slots 3 to 5 is turned by
    * normalMatrix as a direction (w of 0) and copied into scratch. Scratch slots 3 to 5 are then
    * set to the vertex color.
    */
   private void transformVertex(MeshModel mesh, int vertex) {
      if (this.screenVerts[vertex][3] != 1234567) {
         return;
      }

      double[] source = mesh.vertices[vertex];
      double[] normal = this.normal;
      transformPoint(this.normalMatrix, source[3], source[4], source[5], 0.0D, normal);
      RecordStoreCodec.normalize(normal);

      for(int axis = 0; axis < 3; axis++) {
         this.scratch[axis + 3] = normal[axis];
      }

      HeightField map = mesh.map;
      // Without a map, the color is black.
      if (map == null) {
         this.scratch[5] = 0.0D;
         this.scratch[4] = 0.0D;
         this.scratch[3] = 0.0D;
      } else {
         double[] uAxis = map.scale;
         double[] vAxis = map.translation;
         double[] origin = map.origin;
         // The terms weighted by 0.0 add nothing for finite axes, so each channel is origin times
         // 255, clamped to 0 to 255. An origin of 0.5 gives 127.5, which is stored as 127 << 14.
         double red = 0.0D * uAxis[0] + 0.0D * vAxis[0] + origin[0];
         double green = 0.0D * uAxis[1] + 0.0D * vAxis[1] + origin[1];
         double blue = 0.0D * uAxis[2] + 0.0D * vAxis[2] + origin[2];
         this.scratch[3] = Math.max(0.0D, Math.min(255.0D, red * 255.0D));
         this.scratch[4] = Math.max(0.0D, Math.min(255.0D, green * 255.0D));
         this.scratch[5] = Math.max(0.0D, Math.min(255.0D, blue * 255.0D));
      }

      // Writing slot 3 here clears the sentinel, so the next triangle sharing this vertex returns
      // early.
      for(int channel = 3; channel < 6; channel++) {
         this.screenVerts[vertex][channel] = (int)this.scratch[channel] << 14;
      }
   }

   /**
    * Draws one fan triangle with shading, then sorts and splits it as the active path does and
    * hands both halves to drawSpanGouraud. v0 to v2 are the screenVerts rows themselves, so the
    * colors transformVertex writes show through them. The triangle is dropped when its first and
    * second, or second and third, corners match within 64 units on x, y and depth, which is 1/256
    * pixel on the screen axes.
    */
   private void drawTriangle(MeshModel mesh, int first, int second, int third) {
      int[] v0 = this.screenVerts[first];
      int[] v1 = this.screenVerts[second];
      int[] v2 = this.screenVerts[third];
      this.transformVertex(mesh, first);
      this.transformVertex(mesh, second);
      this.transformVertex(mesh, third);
      if (!samePosition(v0, v1) && !samePosition(v1, v2)) {
         if (mesh.isReady() || !isBackFacing(v0, v1, v2)) {
            int top = v0[1] < v1[1] ? (v0[1] < v2[1] ? 0 : 2) : (v1[1] < v2[1] ? 1 : 2);
            int bottom = v0[1] > v1[1] ? (v0[1] > v2[1] ? 0 : 2) : (v1[1] > v2[1] ? 1 : 2);
            int middle = 3 - (top + bottom);
            if (top != bottom) {
               this.topVert = top == 0 ? v0 : (top == 1 ? v1 : v2);
               this.midVert = middle == 0 ? v0 : (middle == 1 ? v1 : v2);
               this.bottomVert = bottom == 0 ? v0 : (bottom == 1 ? v1 : v2);
               this.minX = Math.min(this.minX, Math.min(Math.min(v0[0], v1[0]), v2[0]) >> 14);
               this.maxX = Math.max(this.maxX, Math.max(Math.max(v0[0], v1[0]), v2[0]) >> 14);
               this.minY = Math.min(this.minY, Math.min(Math.min(v0[1], v1[1]), v2[1]) >> 14);
               this.maxY = Math.max(this.maxY, Math.max(Math.max(v0[1], v1[1]), v2[1]) >> 14);
               double ratio = (double)(this.midVert[1] - this.topVert[1]) / (double)(this.bottomVert[1] - this.topVert[1]);

               for(int attr = 0; attr < mesh.stride; attr++) {
                  this.splitVert[attr] = (int)((double)this.topVert[attr] + ratio * (double)(this.bottomVert[attr] - this.topVert[attr]));
               }

               if (this.midVert[0] < this.splitVert[0]) {
                  this.drawSpanGouraud(this.topVert, this.topVert, this.midVert, this.splitVert, mesh);
                  this.drawSpanGouraud(this.midVert, this.splitVert, this.bottomVert, this.bottomVert, mesh);
               }

               if (this.midVert[0] > this.splitVert[0]) {
                  this.drawSpanGouraud(this.topVert, this.topVert, this.splitVert, this.midVert, mesh);
                  this.drawSpanGouraud(this.splitVert, this.midVert, this.bottomVert, this.bottomVert, mesh);
               }
            }
         }
      }
   }

   private static boolean samePosition(int[] first, int[] second) {
      if (isClose(first[0], second[0])
         && isClose(first[1], second[1])
         && isClose(first[2], second[2])) {
         return true;
      }
      return false;
   }

   /**
    * The bound is strict: a difference of 63 counts as close, 64 does not.
    */
   private static boolean isClose(int first, int second) {
      if (Math.abs(first - second) < 64) {
         return true;
      }
      return false;
   }

   /**
    * Sums the signed trapezoid areas of the three edges. A negative total marks a back face; the
    * zero total of a degenerate triangle does not. For pixels (0,0), (10,0) and (0,10) the edges
    * give 0, -100 and 0, so the total is -100.
    */
   private static boolean isBackFacing(int[] v0, int[] v1, int[] v2) {
      if (edgeArea(v0, v1) + edgeArea(v1, v2) + edgeArea(v2, v0) < 0) {
         return true;
      }
      return false;
   }

   /**
    * The shift binds after the subtraction and the addition, so both factors are whole-pixel
    * values.
    */
   private static int edgeArea(int[] from, int[] to) {
      return (to[0] - from[0] >> 14) * (to[1] + from[1] >> 14);
   }

   /**
    * Walks edges the same way as drawSpanTextured but interpolates color slots 3 to 5. When stride
    * exceeds 6, it also interpolates the extra slots through the leftAttrs, rightAttrs and step
    * arrays. At stride 6 or less, each pixel is the interpolated color with full alpha. Above 6,
    * each pixel is whatever mesh.map.heightAt returns for spanAttrs.
    */
   private void drawSpanGouraud(int[] topLeft, int[] topRight, int[] bottomLeft, int[] bottomRight, MeshModel mesh) {
      int[] pixels = this.pixels;
      int startY = topLeft[1] >> 14;
      int endY;
      if ((endY = bottomLeft[1] >> 14) >= 0 && startY < this.height) {
         int rows;
         if ((rows = endY - startY) <= 0) {
            return;
         }

         int leftX = topLeft[0];
         int leftRed = topLeft[3];
         int leftGreen = topLeft[4];
         int leftBlue = topLeft[5];

         for(int attr = 6; attr < mesh.stride; attr++) {
            this.leftAttrs[attr] = topLeft[attr];
         }

         int leftXStep = (bottomLeft[0] - topLeft[0]) / rows;
         int leftRedStep = (bottomLeft[3] - topLeft[3]) / rows;
         int leftGreenStep = (bottomLeft[4] - topLeft[4]) / rows;
         int leftBlueStep = (bottomLeft[5] - topLeft[5]) / rows;

         for(int attr = 6; attr < mesh.stride; attr++) {
            this.leftStep[attr] = (bottomLeft[attr] - topLeft[attr]) / rows;
         }

         int rightX = topRight[0];
         int rightRed = topRight[3];
         int rightGreen = topRight[4];
         int rightBlue = topRight[5];

         for(int attr = 6; attr < mesh.stride; attr++) {
            this.rightAttrs[attr] = topRight[attr];
         }

         int rightXStep = (bottomRight[0] - topRight[0]) / rows;
         int rightRedStep = (bottomRight[3] - topRight[3]) / rows;
         int rightGreenStep = (bottomRight[4] - topRight[4]) / rows;
         int rightBlueStep = (bottomRight[5] - topRight[5]) / rows;

         for(int attr = 6; attr < mesh.stride; attr++) {
            this.rightStep[attr] = (bottomRight[attr] - topRight[attr]) / rows;
         }

         int redStep = 0;
         int greenStep = 0;
         int blueStep = 0;
         // When extras exist, rowStep is reallocated, zero-filled, on every call. At stride 6 or
         // less the extras loops do not run.
         if (mesh.stride > 6) {
            this.rowStep = new int[mesh.stride];
         }

         if (startY < 0) {
            leftX -= leftXStep * startY;
            leftRed -= leftRedStep * startY;
            leftGreen -= leftGreenStep * startY;
            leftBlue -= leftBlueStep * startY;
            if (mesh.stride > 6) {
               for(int attr = 6; attr < mesh.stride; attr++) {
                  this.leftAttrs[attr] -= this.leftStep[attr] * startY;
               }
            }

            rightX -= rightXStep * startY;
            rightRed -= rightRedStep * startY;
            rightGreen -= rightGreenStep * startY;
            rightBlue -= rightBlueStep * startY;

            for(int attr = 6; attr < mesh.stride; attr++) {
               this.rightAttrs[attr] -= this.rightStep[attr] * startY;
            }

            startY = 0;
         }

         int lastY = Math.min(endY, this.height);

         for(int y = startY; y < lastY; y++) {
            int x = leftX >> 14;
            int spanEnd;
            int spanWidth = (spanEnd = rightX >> 14) - x;
            int red = leftRed;
            int green = leftGreen;
            int blue = leftBlue;
            if (mesh.stride > 6) {
               // spanAttrs carries the whole-pixel y and the row's starting fixed-point colors and
               // extras into the map call.
               this.spanAttrs[1] = y;
               this.spanAttrs[3] = red;
               this.spanAttrs[4] = green;
               this.spanAttrs[5] = blue;

               for(int attr = 6; attr < mesh.stride; attr++) {
                  this.spanAttrs[attr] = this.leftAttrs[attr];
               }
            }

            if (spanWidth > 0) {
               redStep = (rightRed - leftRed) / spanWidth;
               greenStep = (rightGreen - leftGreen) / spanWidth;
               blueStep = (rightBlue - leftBlue) / spanWidth;

               for(int attr = 6; attr < mesh.stride; attr++) {
                  this.rowStep[attr] = (this.rightAttrs[attr] - this.leftAttrs[attr]) / spanWidth;
               }
            }

            // Clipping at the left advances every interpolant by -x pixels; the extras are
            // advanced only when they are in use.
            if (x < 0) {
               red -= redStep * x;
               green -= greenStep * x;
               blue -= blueStep * x;
               if (mesh.stride > 6) {
                  this.spanAttrs[1] = y;
                  this.spanAttrs[3] = red;
                  this.spanAttrs[4] = green;
                  this.spanAttrs[5] = blue;

                  for(int attr = 6; attr < mesh.stride; attr++) {
                     this.spanAttrs[attr] -= this.rowStep[attr] * x;
                  }
               }

               x = 0;
            }

            int lastX = Math.min(spanEnd, this.width);
            int index = this.pixelIndex(x, y);

            for(int px = x; px < lastX; px++) {
               this.spanAttrs[0] = px;
               if (mesh.stride > 6) {
                  // spanAttrs[0] holds this pixel's x, and slots 3 and up still hold this pixel's
                  // values because they advance only after the call.
                  pixels[index] = mesh.map.heightAt(this.spanAttrs);
               } else {
                  // Dropping the 14 fraction bits gives the whole part of each interpolated
                  // channel.
                  int blueValue = blue >> 14;
                  int greenValue = green >> 14;
                  int redValue = red >> 14;
                  pixels[index] = redValue << 16 | greenValue << 8 | blueValue | 0xff000000;
               }

               red += redStep;
               green += greenStep;
               blue += blueStep;
               if (mesh.stride > 6) {
                  this.spanAttrs[0] = px;
                  this.spanAttrs[3] = red;
                  this.spanAttrs[4] = green;
                  this.spanAttrs[5] = blue;
               }

               for(int attr = 6; attr < mesh.stride; attr++) {
                  this.spanAttrs[attr] += this.rowStep[attr];
               }

               index++;
            }

            leftX += leftXStep;
            leftRed += leftRedStep;
            leftGreen += leftGreenStep;
            leftBlue += leftBlueStep;

            for(int attr = 6; attr < mesh.stride; attr++) {
               this.leftAttrs[attr] += this.leftStep[attr];
            }

            rightX += rightXStep;
            rightRed += rightRedStep;
            rightGreen += rightGreenStep;
            rightBlue += rightBlueStep;

            for(int attr = 6; attr < mesh.stride; attr++) {
               this.rightAttrs[attr] += this.rightStep[attr];
            }
         }
      }
   }

   // a w of 0 transforms a direction, otherwise a point
   private static void transformPoint(Matrix4 matrix, double x, double y, double z, double w, double[] out) {
      // Only the upper 3x3 block and the fourth column are read. Any non-zero w adds the
      // translation column unscaled, with no division by w, and out needs at least three entries.
      if (w == 0.0D) {
         for(int row = 0; row < 3; row++) {
            out[row] = matrix.get(row, 0) * x + matrix.get(row, 1) * y + matrix.get(row, 2) * z;
         }

         return;
      }

      for(int row = 0; row < 3; row++) {
         out[row] = matrix.get(row, 0) * x + matrix.get(row, 1) * y + matrix.get(row, 2) * z + matrix.get(row, 3);
      }
   }
}
