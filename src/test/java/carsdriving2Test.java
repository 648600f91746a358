/*
 * Tests drive the carsdriving2 sketch on the test thread with no window. startSketch gives it an
 * off-screen Java2D renderer, runs setup and one draw, and each test then acts as the user by
 * setting mouseX, mouseY or key and calling mouseClicked, keyPressed and draw directly. The five
 * menu buttons, box collision and ray distances, the network's feed, copy, mutate and crossover,
 * and fitness and breeding are all checked. The save test writes best_car.ser to disk and deletes
 * it before and after.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import processing.awt.PGraphicsJava2D;

public class carsdriving2Test {

  //the sketch drawing into an off-screen renderer, driven on the test thread
  static carsdriving2 startSketch(){
    carsdriving2 s = new carsdriving2();
    PGraphicsJava2D pg = new PGraphicsJava2D();
    pg.setParent(s);
    pg.setPrimary(false);
    pg.setSize(carsdriving2.map_width, carsdriving2.map_height);
    s.g = pg;
    // beginDraw comes before setup so the drawing calls in setup and draw have an open target,
    // which the first test reads back with get.
    pg.beginDraw();
    s.setup();
    s.draw();
    return s;
  }

  //a click as the program sees it: the mouse inside the button, mouseClicked(), then the next frame
  static void click(carsdriving2 s, int button){
    // Mouse coordinates are ints, so the button center is cut toward zero, as 110.7 becomes 110.
    s.mouseX = (int)s.buttons[button].center.x;
    s.mouseY = (int)s.buttons[button].center.y;
    s.mouseClicked();
    // The following frame is where the sketch acts on what mouseClicked changed.
    s.draw();
  }

  /**
   * Draws frames until the menu returns, stopping after twice time_limit so a generation that
   * never ends cannot hang the test; it returns 0 if the menu is already up.
   */
  static int drawUntilMenu(carsdriving2 s){
    int frames = 0;
    while(!s.showing_menu && frames < 2 * s.time_limit){
      s.draw();
      frames++;
    }
    return frames;
  }

  @Test
  public void startShowsTheMenuWithNoGenerationDone(){
    carsdriving2 s = startSketch();
    assertTrue(s.showing_menu);
    assertEquals(1, s.generation);
    assertEquals(5, s.buttons.length);
    assertEquals(0, s.best_dists.size());
    assertEquals(s.popsize, s.pop.size());
    assertEquals(s.color(100,100,255), s.g.get(110, 110)); //the first button is drawn
  }

  @Test
  public void watchOneGenerationDrivesFrameByFrameThenShowsTheMenu(){
    carsdriving2 s = startSketch();
    click(s, 0);
    assertFalse(s.showing_menu);
    s.draw();
    assertEquals(2, s.counter); //one step for the one frame
    int frames = drawUntilMenu(s);
    // Fewer than time_limit frames means the generation ended before its time ran out.
    assertTrue(frames > 1 && frames < s.time_limit);
    assertTrue(s.showing_menu);
    assertEquals(2, s.generation);
    assertEquals(1, s.best_dists.size());
    assertEquals(1, s.med_dists.size());
    assertEquals(1, s.avg_dists.size());
  }

  @Test
  public void watchMultipleGenerationsGoesOnUntilTheSpaceKey(){
    carsdriving2 s = startSketch();
    click(s, 1);
    // In this mode the menu stays hidden between generations, so only generation counts move.
    while(s.generation < 3){
      s.draw();
      assertFalse(s.showing_menu);
    }
    s.draw();
    // Space is pressed during generation 3, which still runs out, so the menu returns at
    // generation 4 with three results recorded.
    s.key = ' ';
    s.keyPressed();
    drawUntilMenu(s);
    assertTrue(s.showing_menu);
    assertEquals(4, s.generation);
    assertEquals(3, s.best_dists.size());
  }

  @Test
  public void quickGenerationDoesAWholeGenerationInOneClick(){
    carsdriving2 s = startSketch();
    click(s, 2);
    assertTrue(s.showing_menu);
    assertEquals(2, s.generation);
    assertEquals(1, s.counter);
    assertEquals(1, s.best_dists.size());
    assertEquals(s.popsize, s.pop.size());
    assertEquals(s.color(0), s.pop.get(0).c); //the best car carried over is marked
  }

  @Test
  public void quickGenerationsContinuouslyRunOneAFrameUntilClickedOff(){
    carsdriving2 s = startSketch();
    // The click's own frame already finishes a generation, and each further draw finishes one
    // more; the second click stops it.
    click(s, 3);
    assertEquals(2, s.generation);
    s.draw();
    s.draw();
    assertEquals(4, s.generation);
    click(s, 3);
    int after = s.generation;
    s.draw();
    s.draw();
    assertEquals(after, s.generation);
    assertTrue(s.showing_menu);
  }

  @Test
  public void saveTheBestCarWritesItsNetworkOnlyOnceThereIsOne() throws Exception{
    // Deleting first keeps a file from an earlier run from passing the exists check.
    File file = new File("best_car.ser");
    file.delete();
    carsdriving2 s = startSketch();
    click(s, 4);
    // With no generation done there is no best car yet, so nothing is written.
    assertFalse(file.exists());

    click(s, 2);
    click(s, 4);
    assertTrue(file.exists());
    carsdriving2.Layer[] best = s.best_carbads.get(0).nn2.layers;
    int[][] sizes = {{20, 16}, {16, 16}, {16, 6}};
    try(FileInputStream in = new FileInputStream(file)){
      for(int l = 0; l < 3; l++){
        // A new ObjectInputStream per layer matches three separately written streams, each with
        // its own header; each holds two sizes, the weights and the biases.
        Object[] layer = (Object[])new ObjectInputStream(in).readObject();
        assertEquals(sizes[l][0], layer[0]);
        assertEquals(sizes[l][1], layer[1]);
        assertTrue(Arrays.deepEquals(best[l].weights.matrix, (float[][])layer[2]));
        assertTrue(Arrays.deepEquals(best[l].biases.matrix, (float[][])layer[3]));
      }
      // End of stream shows nothing follows the third layer.
      assertEquals(-1, in.read());
    }
    file.delete();
  }

  @Test
  public void boxCollisionAndRayHit(){
    carsdriving2 s = startSketch();
    carsdriving2.CarBad cb = s.new CarBad(100, 100, 10, 25, carsdriving2.PI*0.5F); //pointing right, center (105,112.5)
    ArrayList<carsdriving2.Box> boxes = new ArrayList<carsdriving2.Box>();
    // The middle ray runs from the center x 105 to this box's left edge at 205, a distance of 100.
    boxes.add(s.new Box(205, 0, 20, 300, 0));
    cb.checkCollided(boxes);
    cb.findNearestHits(boxes);
    assertFalse(cb.collided);
    assertEquals(100, cb.ray_dists[8], 0.01); //the middle ray looks straight ahead
    assertEquals(carsdriving2.max_dist, cb.ray_dists[0], 0.01); //the first looks to the side, past the box

    boxes.add(s.new Box(110, 0, 20, 300, 0)); //over the car's front
    cb.checkCollided(boxes);
    assertTrue(cb.collided);
  }

  @Test
  public void networkFeedsCopiesAndCrossesOver(){
    carsdriving2 s = startSketch();
    carsdriving2.NeuralNetwork2 nn = s.pop.get(0).nn2;
    // Twenty zero inputs go through all three layers, giving six outputs.
    float[] out = s.toArray(nn.check(s.toMatrix(new float[20])));
    assertEquals(6, out.length);
    for(float o : out){
      assertTrue(o > 0 && o < 1);
    }

    carsdriving2.NeuralNetwork2 copy = nn.copyNN();
    assertTrue(Arrays.deepEquals(nn.layers[2].weights.matrix, copy.layers[2].weights.matrix));
    // The copy starts equal, and mutating it leaves the original unchanged, so the two do not
    // share weight arrays.
    copy.mutate(1, 1);
    assertFalse(Arrays.deepEquals(nn.layers[2].weights.matrix, copy.layers[2].weights.matrix));

    carsdriving2.NeuralNetwork2 other = s.pop.get(1).nn2;
    copy = nn.copyNN();
    copy.crossover(other);
    boolean from_nn = false, from_other = false;
    // Layer 0 is 16 rows of 20 weights; each must come from one parent, and both parents must give
    // at least one.
    for(int j = 0; j < 16; j++){
      for(int i = 0; i < 20; i++){
        float w = copy.layers[0].weights.matrix[j][i];
        from_nn |= w == nn.layers[0].weights.matrix[j][i];
        from_other |= w == other.layers[0].weights.matrix[j][i];
        assertTrue(w == nn.layers[0].weights.matrix[j][i] || w == other.layers[0].weights.matrix[j][i]);
      }
    }
    assertTrue(from_nn && from_other);
  }

  @Test(timeout = 60000)
  public void fitnessIsNormalisedAndFavoursFinishingAndBreedingLeavesTheParentsAsTheyDrove(){
    carsdriving2 s = startSketch();
    for(carsdriving2.CarBad cb : s.pop){
      // The goal distance is stored squared, so every car is 1000 away.
      cb.distsq_to_goal = 1000*1000;
      cb.num_dir_changes = 1;
    }
    s.pop.get(1).finished = true;
    s.pop.get(2).num_dir_changes = 0; //a car that never steered earns nothing
    s.calcFitness();
    float sum = 0;
    for(carsdriving2.CarBad cb : s.pop){
      sum += cb.fitness;
    }
    assertEquals(1, sum, 1e-3);
    // Finishing doubles the fitness of an otherwise equal car.
    assertEquals(2 * s.pop.get(0).fitness, s.pop.get(1).fitness, 1e-6);
    assertEquals(0, s.pop.get(2).fitness, 0);

    ArrayList<carsdriving2.NeuralNetwork2> drove = new ArrayList<carsdriving2.NeuralNetwork2>();
    for(carsdriving2.CarBad cb : s.pop){
      drove.add(cb.copyNN());
    }
    // Breeding fills nextpop and leaves pop holding the networks that drove.
    s.getNextGen();
    assertEquals(s.popsize, s.nextpop.size());
    for(int i = 0; i < s.popsize; i++){
      assertTrue(Arrays.deepEquals(drove.get(i).layers[0].weights.matrix, s.pop.get(i).nn2.layers[0].weights.matrix));
    }
    assertEquals(1, s.best_carbads.size());
    // The recorded best distance is the root of the stored square, 1000.
    assertEquals(1000, s.best_dists.get(0), 0.01);

    //a draw past the fitness sum, with a last car that earned nothing, picks the last car
    for(carsdriving2.CarBad cb : s.pop){
      cb.fitness = 0;
    }
    // Only car 0 holds a tiny fitness; the fixed seed makes the draw repeatable and sends it past
    // that sum, so both picks fall through to the last car.
    s.pop.get(0).fitness = 1e-7F;
    s.randomSeed(1);
    float[][] last = s.pop.get(s.popsize - 1).nn2.layers[0].weights.matrix;
    assertTrue(Arrays.deepEquals(last, s.doCrossover(0, 0).nn2.layers[0].weights.matrix));
    assertTrue(Arrays.deepEquals(last, s.pickCarBad(0, 0).nn2.layers[0].weights.matrix));
  }
}
