/*
 * Evolves a population of simulated cars, each steered by a small sigmoid neural network, to drive
 * from a spawn point on the left through a gap in the right wall of a map strewn with boxes. Each
 * frame either shows a button menu with a graph of past generations or advances the simulation. In
 * the simulation every live car casts rays at the boxes, feeds them with its speed and goal offset
 * to its network, then moves, and it stops on collision or standstill. When no car is running or
 * the step counter hits its limit, fitness is scored, the population sorted, and crossover with
 * mutation builds the next generation on a regenerated map.
 */
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PVector;
import processing.data.FloatList;

/**
 * Holds all simulation state. The nested classes are inner, not static, so they call the sketch's
 * drawing methods and read fields such as world, goal_pos and the map size directly.
 */
public class carsdriving2 extends PApplet{
  
  /**
   * Grey repainted every menu frame and every frame of a shown generation.
   */
  int bgcolor = color(75,75,75);
  
  ArrayList<Box> boxes = new ArrayList<Box>();
  
  /**
   * Breeding loops and the fitness array are sized by this value. Each branch of getNextGen adds
   * exactly this many children, so pop keeps this size from one generation to the next.
   */
  int popsize = 500;
  /**
   * Reciprocal used to accumulate the mean distance as a sum of scaled terms.
   */
  float inv_popsize = 1.0F/popsize;
  /**
   * Number of the generation now running. It starts at 1 and rises at each generation end, so
   * generation - 1 generations have statistics.
   */
  int generation = 1;
  /**
   * pop is the running generation. getNextGen fills nextpop, whose cars are then copied into pop.
   */
  ArrayList<CarBad> pop = new ArrayList<CarBad>();
  ArrayList<CarBad> nextpop = new ArrayList<CarBad>();
  /**
   * Keeps the top car object of each finished generation; the save button writes the last one.
   */
  ArrayList<CarBad> best_carbads = new ArrayList<CarBad>();
  
  /**
   * Maximum simulation steps per generation. counter is compared against it both in the step loop
   * and in popAliveOrNotFinished.
   */
  int time_limit = 1200;
  /**
   * Steps per frame are sim_speed times the mode speed chosen in doSingleGen. mouseReleased flips
   * sim_speed between normal_speed and fast_speed.
   */
  int sim_speed = 1;
  int normal_speed = 1;
  int fast_speed = 10;
  /**
   * While true, doSingleGen neither steps nor draws the cars.
   */
  boolean stopped = false;
  
  /**
   * Step number within the current generation, reset to 1 at each generation end.
   */
  int counter = 1;
  
  /**
   * Selects the layout in drawWorld, the network input count and input vector in CarBad, and the
   * fitness formula. The values 0 to 4 each have a layout.
   */
  float world = 4;
  /**
   * When true, the boxes and goal gap are regenerated after every generation, so networks are
   * scored on a fresh map each time.
   */
  boolean redraw_on_gen_end = true;
  
  //world 4
  PVector goal_pos;
  /**
   * Spawn x, y, width, height and angle passed to every new CarBad. Angle PI/2 turns the car so
   * its heading points along +x, toward the goal.
   */
  float[] car_spawn_info;
  /**
   * Vertical centre of the world 4 goal gap; the gap spans 80 pixels above and below it.
   */
  float goal_y_center;
  PGraphics sim;

  
  static int map_width = 1200;
  static int map_height = 800;
  /**
   * The map diagonal, sqrt(1200² + 800²) ≈ 1442. It is used as the no-hit ray distance and to
   * scale the goal offset fed to the networks.
   */
  static float max_dist = sqrt(map_width*map_width + map_height*map_height);
  static float inv_max_dist = 1.0F/max_dist;
  
  /**
   * showing_menu chooses between the menu and the simulation in draw. continuous keeps the menu
   * hidden across generation ends until space is pressed.
   */
  boolean showing_menu = true;
  boolean continuous = false;
  
  /**
   * Screen rectangle of the statistics graph drawn on the menu.
   */
  int graph_pos_x = 600;
  int graph_pos_y = 200;
  int graph_width = 500;
  int graph_height = 500;
  
  /**
   * Per-generation distance-to-goal statistics. Best and median are appended in getNextGen and the
   * mean just before it, so the three lists grow in step.
   */
  FloatList best_dists = new FloatList();
  FloatList med_dists = new FloatList();
  FloatList avg_dists = new FloatList();
  
  /**
   * Breeding strategy flags read by getNextGen; with both true, the median branch is tried first.
   */
  boolean domedianwipeout = true;
  boolean alwaysdomedian = true;
  
  Button buttons[];

  /**
   * Processing expects size() here rather than in setup when the sketch runs as a plain Java
   * program.
   */
  public void settings(){
    size(map_width, map_height);
  }

  public void setup(){
    background(bgcolor);
    
    //world 4
    car_spawn_info = new float[5];
    car_spawn_info[0] = 50;
    car_spawn_info[1] = map_height*0.5F - 5;
    car_spawn_info[2] = 10;
    car_spawn_info[3] = 25;
    car_spawn_info[4] = PI*0.5F;
    
    // Each button is an anonymous subclass overriding one hook. The hooks fire from Button.update,
    // which showMenuScreen calls every menu frame after mouseClicked has latched a click.
    buttons = new Button[5];
    
    // Hides the menu, so draw steps one generation at one step per frame. The menu comes back when
    // that generation ends, because continuous stays false.
    Button watch1gen = new Button(100,100, 280, 30, false){
    @Override
    public void onClick(){
      println("button watch1gen hit");
      showing_menu = false;
    }
    };
    watch1gen.text = "Watch one generation";
    watch1gen.textsize = 16;
    
    // Also sets continuous, so doSingleGen does not restore the menu at generation end; the space
    // key clears it.
    Button watchmultgen = new Button(100,200, 280, 30, false){
    @Override
    public void onClick(){
      println("button watchcontgen hit");
      continuous = true;
      showing_menu = false;
    }
    };
    watchmultgen.text = "Watch multiple generations";
    watchmultgen.textsize = 16;
    
    // Runs a generation without drawing. doSingleGen(false) allows 10000 steps, more than
    // time_limit, so the whole generation and its breeding finish inside this click.
    Button doquickgen = new Button(100,300, 280, 30, false){
    @Override
    public void onClick(){
      println("button doquickgen hit");
      doSingleGen(false);
    }
    };
    doquickgen.text = "Do a quick generation";
    doquickgen.textsize = 16;
    
    // A toggle button: while toggled, its action runs on every update, so one whole hidden
    // generation is computed per menu frame.
    Button domanyquickgens = new Button(100,400, 280, 30,  true){
    @Override
    public void doToggleAction(){
      println("button domanyquickgens is toggled");
      doSingleGen(false);
    }
    };
    domanyquickgens.text = "Do quick generations continuously";
    domanyquickgens.textsize = 16;
    
    // Writes the network of the most recent generation's best car. Before any generation ends the
    // list is empty and only a message is printed.
    Button savebest = new Button(100,500, 280, 30, false){
    @Override
    public void onClick(){
      println("button savebest is clicked");
      if(best_carbads.size() == 0){
        println("There's no best car yet: do a generation first");
      }
      else{
        best_carbads.get(best_carbads.size() - 1).nn2.serialize("best_car.ser");
        println("Saved the best car of generation " + best_carbads.size() + " to best_car.ser");
      }
    }
    };
    savebest.text = "Save the best car";
    savebest.textsize = 16;
    
    buttons[0] = watch1gen;
    buttons[1] = watchmultgen;
    buttons[2] = doquickgen;
    buttons[3] = domanyquickgens;
    buttons[4] = savebest;
    
    
    // A fixed seed makes box layouts, initial weights and breeding choices repeat from run to run.
    randomSeed(20);
    
    // Must come before any car update, because drawWorld sets goal_pos, which CarBad.update and
    // nn2Controls read outside world 2.
    drawWorld();
    

    // Initial population with freshly randomised networks, all at the same spawn pose.
    for(int i = 0; i < popsize; i++){
      CarBad cb = new CarBad(car_spawn_info[0],car_spawn_info[1], car_spawn_info[2], car_spawn_info[3], car_spawn_info[4]);
      pop.add(cb);      
    }
  }

  public void draw(){
    // Menu frames handle buttons and the graph; otherwise one shown slice of the generation runs
    // per frame.
    if(showing_menu){
      showMenuScreen();
    }
    else{
      doSingleGen(true);
    }
  }
  
  public void showMenuScreen(){
    background(bgcolor);
    rect(300,600,150,150);
    
    // update runs before show, so a latched click or active toggle fires and the hover flag is
    // refreshed before the button is drawn.
    for(Button b  : buttons){
      b.update();
      b.show();
    }
    
    drawGraph();  
  }
 
  /**
   * Advances the current generation and, when it ends, breeds the next. With show true it draws
   * the map and cars and steps sim_speed times per frame. With show false it steps up to 10000
   * times, which reaches time_limit in one call, and prints the elapsed time.
   */
  public void doSingleGen(boolean show){
    int t0 = millis();
    int speed = show?1:10000;
    // Reset on every call, so the step count in the loop below is normal_speed times speed.
    sim_speed = normal_speed;
    if(!stopped){
      if(show){
        background(bgcolor);
      
        for(Box b : boxes){
          b.show();
          resetMatrix();
        }
      }
      
      // Each step tests collisions and casts rays before moving a car, so the network reads
      // distances from the car's current pose. Finished or collided cars are skipped. The loop
      // stops once counter reaches time_limit, even if cars are still driving.
      for(int i = 0; i < sim_speed*speed && counter < time_limit; i++){      
        for(CarBad cb : pop){
          if(!cb.finished && !cb.collided){
            cb.checkCollided(boxes);
            cb.findNearestHits(boxes);
            // Checked again because checkCollided may have just marked the car, which must then
            // not move.
            if(!cb.finished && !cb.collided){
              cb.update();

              //a car that has stopped counts as out
              if(cb.vel == 0){
                cb.collided = true;
              }
            }
          }
        }
        counter++;
      }
      // Cars are drawn once per frame, after all steps of that frame.
      if(show){
        for(CarBad cb : pop){
          cb.show();
        }
      }
      
      //gen end
      if(popAliveOrNotFinished() == false){
        if(redraw_on_gen_end){
          // Old boxes are dropped first because drawWorld only appends; in world 4 it also picks a
          // new goal gap.
          boxes.clear();
          drawWorld();
        }
        
        println("gen " + generation + " end");
      
        // Emptied so getNextGen fills it with exactly popsize new cars.
        nextpop.clear();
        counter = 1;
        generation++;
        float avg_dist = 0;
        float best_dist = Float.MAX_VALUE;
        
        // Mean straight-line distance to the goal, summed as sqrt(distsq) / popsize per car; 500
        // cars each 300 pixels away give 300.
        for(CarBad cb : pop){
          avg_dist += sqrt(cb.distsq_to_goal)*inv_popsize;
          if(cb.distsq_to_goal < best_dist){
            best_dist = cb.dist_travelled;
          }
        }
        
        avg_dists.append(avg_dist);
        // Fitness, statistics and children all come from the finished pop, so pop is replaced only
        // after getNextGen returns.
        getNextGen();
        pop.clear();
        
        // Copies references into pop; nextpop keeps them until the next generation end clears it.
        for(CarBad cb : nextpop){
          pop.add(cb);
        }
        
        // In single-generation mode the menu returns here.
        if(!continuous){
          showing_menu = true;
        }
      }
      
      if(show){
        fill(0);
        textSize(20);
        textAlign(LEFT,BOTTOM);
        text("Generation " + str(generation), map_width - 175, map_height - 40);
        text("Counter: " + str(counter), map_width - 175, map_height - 20);
      }
    }
    
    if(!show){
      println("Time: " + (millis() - t0)*0.001F + " seconds");
    }
    
  }
  
  /**
   * True while the step limit has not been reached and at least one car is neither collided nor
   * finished. The generation ends as soon as this is false.
   */
  public boolean popAliveOrNotFinished(){
  
    if(counter >= time_limit){
      return false;
    }
    
    int count = 0;
    for(CarBad cb : pop){
      if(!cb.collided && !cb.finished){
        count++;
      }
    }
    
    return count != 0;
  }
  
  /**
   * Plots best (red), median (blue) and mean (yellow) distance to the goal per generation on a
   * fixed 0 to 1500 axis, or a placeholder when no generation has finished.
   */
  public void drawGraph(){
    //draw 4 sides of graph
    stroke(255);
    noFill();
    strokeWeight(2);
    line(graph_pos_x, graph_pos_y, graph_pos_x, graph_pos_y + graph_height);
    line(graph_pos_x, graph_pos_y + graph_height, graph_pos_x + graph_width, graph_pos_y + graph_height);
    line(graph_pos_x, graph_pos_y, graph_pos_x + graph_width, graph_pos_y);
    line(graph_pos_x + graph_height, graph_pos_y, graph_pos_x + graph_width, graph_pos_y + graph_height);
    
    //lines through graph:
    int ytick_size = 50;
    // 10 ticks of 50 pixels on a 500-pixel-high graph.
    int yticks = graph_height/ytick_size;
    // Drawing is relative to the graph's top-left corner until resetMatrix at the end.
    translate(graph_pos_x,graph_pos_y);
    if(best_dists.size() != 0){
      
      //y axis:
      float scale = 1500/yticks;
      // scale is 1500/10 = 150 distance units per tick. A distance d therefore sits inv_scale ×
      // ytick_size × d = d/3 pixels above the bottom, so a best distance of 300 is drawn 100
      // pixels up. The range covers max_dist of about 1442.
      float inv_scale = 1.0F/scale;
      for(int j = 0; j < yticks + 1; j++){
          // Inner grid lines only; the first and last coincide with the frame.
          if(j != 0 && j != yticks){
            strokeWeight(2);
            stroke(100);
            line(0, j*ytick_size, graph_width, j*ytick_size);
          }
          
          textAlign(RIGHT,CENTER);
          // Labels run from 0 at the bottom to 1500 at the top.
          text((int)(j*scale), -5, graph_height - j*ytick_size);
          
      }
      
      //x axis:
      for(int i = 0; i < generation - 1; i++){
        // There are generation - 1 columns, matching the length of the statistic lists, and
        // integer division places their edges. With generation 3 the edges fall at 166 and 333,
        // and one segment joins the first two generations' values.
        strokeWeight(2);
        stroke(100);
        float x1 = (i*graph_width)/(generation);
        float x2 = ((i + 1)*graph_width)/(generation);
        
        line(x2,0, x2,graph_height);
        
        // A segment needs a previous point, so the first column only draws its grid line.
        if(i != 0){
          stroke(color(255,0,0));
          line(x1, graph_height - inv_scale*(ytick_size)*best_dists.get(i-1), x2, graph_height - inv_scale*(ytick_size)*best_dists.get(i));
          stroke(color(0,0,255));
          line(x1, graph_height - inv_scale*(ytick_size)*med_dists.get(i-1), x2, graph_height - inv_scale*(ytick_size)*med_dists.get(i));
          stroke(color(255,255,0));
          line(x1, graph_height - inv_scale*(ytick_size)*avg_dists.get(i-1), x2, graph_height - inv_scale*(ytick_size)*avg_dists.get(i));
        }
      }
      
      strokeWeight(4);
      // With one finished generation there is no segment to draw, so each statistic is shown as a
      // dot in the middle.
      if(best_dists.size() == 1){
        stroke(color(255,0,0));
        point(graph_width*0.5F, graph_height - inv_scale*best_dists.get(0)*ytick_size);
        stroke(color(0,0,255));
        point(graph_width*0.5F, graph_height - inv_scale*med_dists.get(0)*ytick_size);
        stroke(color(255,255,0));
        point(graph_width*0.5F, graph_height - inv_scale*avg_dists.get(0)*ytick_size);
      }
    }
    else{
      textAlign(CENTER,CENTER);
      textSize(72);
      fill(255);
      text("There's no data yet!", 0,-graph_height/4,graph_width,graph_height);
      textAlign(LEFT,TOP);
      drawSmiley(graph_width/2,graph_height*0.75F - 20,150,255);
    }
    
    resetMatrix();
  }
  
  /**
   * Draws an outline circle of diameter w, a smile arc from PI/4 to 3PI/4 (below the centre, since
   * y grows downward) and two eyes above the centre.
   */
  public void drawSmiley(float x, float y, float w, int c){
    noFill();
    stroke(c);
    strokeWeight(2);
    ellipse(x, y, w, w);
    arc(x, y, w/2, w/2, PI/4, 3*PI/4);
    ellipse(x - w/7, y - w/8, w/8, w/8);
    ellipse(x + w/7, y - w/8, w/8, w/8);
  }
  
  /**
   * Cuts num down to d decimal places with floor; 0.123456 with d = 5 gives 0.12345. Negative
   * values move away from zero: -0.123456 gives -0.12346.
   */
  public float truncate(float num, int d){
    float temp = pow(10,d);
    return floor(num*temp)/temp;
  }
  
  /**
   * Space ends continuous mode; the menu returns at the end of the running generation, not
   * immediately.
   */
  public void keyPressed(){
    if(key == ' '){
      continuous = false;
    }
  }
  
  /**
   * Only latches state: clicked and toggled are set here, and the button's hooks fire on its next
   * update in showMenuScreen. update is called first so mouseover reflects the click position.
   */
  public void mouseClicked(){
    if(showing_menu){
      for(Button b  : buttons){
        b.update();
        if(b.mouseover){
          if(b.toggle){
            b.clicked = true;
            b.toggled = !b.toggled;
            println("b is clicked");
          }
          else{
            b.clicked = true;
          }
        }
      }
    }
    
  }
  
  public void mouseReleased(){
    // Flips the multiplier between 1 and 10 on each mouse release.
    sim_speed = sim_speed == normal_speed?fast_speed:normal_speed;
  }

        
  /**
   * Oriented rectangle anchored at pos, which is corner 0, and rotated by angle about that corner.
   * r_matrix maps world offsets into the box's frame and r_matrix_T maps box offsets back to the
   * world. Corners and center are cached for collision and ray tests.
   */
  class Box{  
    PVector pos;
    float angle;
    
    /**
     * Through vecMatMult2D, r_matrix rotates a vector by -angle and r_matrix_T by +angle, so each
     * undoes the other.
     */
    PVector[] r_matrix;
    PVector[] r_matrix_T;
    PVector size;
    PVector half_size;
    PVector center;
    
    /**
     * Broad-phase radius squared, with each half size padded by 18. A 100×50 box gives 68² + 43² =
     * 6473, a radius of about 80; CarBad.checkCollided skips exact tests for cars farther away
     * than that.
     */
    float max_extent_from_center_sq;
    
    PVector[] corners = new PVector[4];
    boolean collided = false;
    boolean collidable = true;
  
    int c0 = color(20,20,255);
    int c = c0;
  
    Box(float x, float y, float size_x, float size_y, float angle){
      pos = new PVector(x,y);
      size = new PVector(size_x, size_y);
      half_size = size.copy().mult(0.5F);
      this.angle = angle;
      
      max_extent_from_center_sq = pow(half_size.x + 13 + 5,2)+pow(half_size.y + 13 + 5,2);
      
      r_matrix = new PVector[]{ new PVector(cos(angle), -sin(angle)), 
      new PVector(sin(angle), cos(angle)) };
      
      r_matrix_T = transpose(r_matrix);
      
      calcCorners();
      center = pos.copy().add(corners[3]).mult(0.5F);
    }
    
    public void update(){
      
    }
    
    /**
     * Corner 0 is pos, corner 1 lies along the width, corner 2 along the height and corner 3
     * opposite corner 0. Offsets are rotated by +angle about pos, and an angle of exactly 0 skips
     * the matrix product.
     */
    public void calcCorners(){
      corners[0] = new PVector(pos.x, pos.y);
      if(angle == 0){
        corners[1] = new PVector(pos.x + size.x, pos.y);
        corners[2] = new PVector(pos.x, pos.y + size.y);
        corners[3] = new PVector(pos.x + size.x, pos.y + size.y);
      }
      else{
        corners[1] = vecMatMult2D(r_matrix_T, new PVector(size.x,0)).add(pos);
        corners[2] = vecMatMult2D(r_matrix_T, new PVector(0,size.y)).add(pos);
        corners[3] = vecMatMult2D(r_matrix_T, new PVector(size.x,size.y)).add(pos);
      }
    }
    
    /**
     * Returns true if any corner of other lies strictly inside self. Callers also test the reverse
     * direction to catch overlaps where none of other's corners are inside.
     */
    public boolean checkBoxCollision(Box self, Box other){
      //use other's corners to check if they exist in this shape
      //if any are in, collision
      for(int i = 0; i < 4; i++){
        if(checkCollisionOA(other.corners[i].x, other.corners[i].y, self)){
          return true;
        }
      }
      return false; 
      
      //This for now is false if double crossovers since it only checks 1 way.
    }
    
    /**
     * Strict test on an unrotated rectangle from pos_ to pos_ + size_; a point on an edge counts
     * as outside.
     */
    public boolean checkCollisionAA(float px, float py, PVector pos_, PVector size_){
      return !(px <= pos_.x) && !(px >= pos_.x + size_.x) && !(py <= pos_.y) && !(py >= pos_.y + size_.y);
    }
    
    /**
     * Moves the point into self's frame by subtracting corner 0 and rotating by -angle, then tests
     * it against (0,0)-(size). Example: a box at (100,100), size 40×10, angle PI/2, and the point
     * (95,120) give the offset (-5,20), which rotates to (20,5), inside the box.
     */
    public boolean checkCollisionOA(float px, float py, Box self){
      PVector p = new PVector(px,py).sub(self.corners[0]); //point checked, with corner 0 as origin (box origin)
      PVector _p = vecMatMult2D(self.r_matrix, p); //convert to a point in an axis aligned box
      return checkCollisionAA(_p.x, _p.y, new PVector(0,0), self.size);
    }
        

    //multiplies given PVector with given matrix as if
    //PVector was a matrix. Might need to transpose!
    public PVector vecMatMult2D(PVector[] mat, PVector vec){
      // Returns mat[0] × vec.x + mat[1] × vec.y, so the two stored vectors act as matrix columns.
      PVector p = new PVector();
      p.set(mat[0].copy().mult(vec.x).add(mat[1].copy().mult(vec.y)));
      return p;
    }
    
    /**
     * Each entry is a row of mat2 dotted with a column of mat1, giving the product mat2·mat1.
     * matPower2D multiplies a matrix by itself, where the order does not matter.
     */
    public PVector[] matMatMult2D(PVector[] mat1, PVector[] mat2){
      PVector[] m = new PVector[2];
      PVector[] mat1_T = transpose(mat1);
      
      m[0] = new PVector(mat2[0].dot(mat1_T[0]), mat2[0].dot(mat1_T[1]));
      m[1] = new PVector(mat2[1].dot(mat1_T[0]), mat2[1].dot(mat1_T[1]));
        
      return m;
    }
    
    /**
     * Performs p - 1 products; p of 1 or less returns mat itself. For a rotation, power i rotates
     * by i times its angle.
     */
    public PVector[] matPower2D(PVector[] mat, int p){
      PVector[] temp = mat;
      for(int i = 0; i < p - 1; i++){
        temp = matMatMult2D(temp, mat);
      }
      return temp;
    
    }
    
    /**
     * Swaps the off-diagonal terms; for a rotation matrix this is its inverse.
     */
    public PVector[] transpose(PVector[] mat){
      return new PVector[]{new PVector(mat[0].x, mat[1].x), new PVector(mat[0].y, mat[1].y)};
    }
    
    /**
     * Rebuilds both matrices and the corners. Car and CarBad override this to pivot about their
     * centre instead.
     */
    public void setAngle(float a){
      angle = a;
      r_matrix = new PVector[]{ new PVector(cos(a), -sin(a)), 
      new PVector(sin(a), cos(a)) };
      r_matrix_T = transpose(r_matrix);
      
      calcCorners();
    }
    
    public void addAngle(float a){
      angle += a;
      r_matrix = new PVector[]{ new PVector(cos(angle), -sin(angle)), 
      new PVector(sin(angle), cos(angle)) };
      r_matrix_T = transpose(r_matrix);
      
      calcCorners();
    }
    
    public void setColor(int c){
      this.c = c;
    }
    
    /**
     * Changes the colour that resetColor returns to, not the current one; callers set both.
     */
    public void setDefaultColor(int c){
      c0 = c;
    }
    
    public void resetColor(){
      c = c0;
    }
    
    /**
     * Uses the same pivot as calcCorners: translate to corner 0, rotate, draw, then clear the
     * transform. A collided box is filled red.
     */
    public void show(){
      if(!collided){
        fill(c);
      }
      else{
        fill(color(255,0,0));
      }
      
      noStroke();
      strokeWeight(2);

      translate(pos.x,pos.y);
      rotate(angle);
      rect(0,0,size.x, size.y);
      resetMatrix();
      
      
    }
    
    /**
     * Same drawing into an offscreen buffer, wrapped in its own beginDraw/endDraw.
     */
    public void show(PGraphics pg){
      pg.beginDraw();
      
      if(!collided){
        pg.fill(c);
      }
      else{
        pg.fill(color(255,0,0));
      }
      
      pg.noStroke();
      pg.strokeWeight(2);
      
      pg.translate(pos.x,pos.y);
      pg.rotate(angle);
      pg.rect(0,0,size.x, size.y);
      pg.resetMatrix();
      
      pg.endDraw();
      
    }
      
  };
  
  /**
   * Rectangular menu button. mouseClicked latches a click in clicked, and the next update consumes
   * it by calling onClick once. A toggle button also flips toggled, and doToggleAction then runs
   * on every update until it is flipped back.
   */
  class Button{
    PVector pos;
    PVector size;
    PVector half_size;
    PVector center;
    boolean toggle;
    boolean mouseover = false;
    boolean clicked = false;
    boolean toggled = false;
    
    int c0 = color(100,100,255);
    int c_over = color(150,150,255);
    int c_tog = color(0,0,100);
    
    int c = c0;
    
    String text = "";
    int textsize = 10;
    int textc0 = color(0);
    int textc_tog = color(255);
    
    int textc = textc0;
    
    Button(float x, float y, float size_x, float size_y, boolean toggle){
      pos = new PVector(x,y);
      size = new PVector(size_x, size_y);
      half_size = size.copy().mult(0.5F);
      center = pos.copy().add(half_size);
      this.toggle = toggle;
    }
    
    
    /**
     * Strict inside test against the live mouse position.
     */
    public boolean checkMouseOver(){
      return !(mouseX <= pos.x) && !(mouseX >= pos.x + size.x) && !(mouseY <= pos.y) && !(mouseY >= pos.y + size.y);
    }
    
    /**
     * Hooks for the anonymous subclasses in setup; empty by default.
     */
    public void onMouseOver(){
      
    }
    
    public void onClick(){
          
    }
    
    public void doToggleAction(){
      
    }
    
    
    /**
     * c goes back to the base colour so show can apply hover and toggle colours fresh each frame.
     * clicked is cleared last, so onClick runs once per click.
     */
    public void update(){
      mouseover = checkMouseOver();
      c = c0;
      if(clicked){
        onClick();
      }
      if(toggled){
        doToggleAction();
      }
      
      clicked = false;
    }
    
    /**
     * The toggled colour is applied after the hover colour, so it wins when both hold.
     */
    public void show(){
      textc = textc0;
      if(mouseover){
        c = c_over;
      }
      
      if(toggled){
        c = c_tog;
        textc = textc_tog;
      }
      
      fill(c);
      noStroke();
      rect(pos.x, pos.y, size.x, size.y);
      fill(textc);
      textSize(textsize);
      textAlign(CENTER,CENTER);
      text(text, pos.x, pos.y - textsize/10, size.x, size.y); //seems like text y pos alignment has a certain extra pushed up offset
      textAlign(LEFT,TOP);
    }
    
  };
  
  /**
   * A vector-physics car: velocity and acceleration are PVectors, the wheels steer by
   * wheel_turn_angle, and the body yaws in proportion to speed. Corners rotate about the car's
   * centre, pos + half_size, unlike Box.
   */
  class Car extends Box{
    PVector vel;
    PVector acc;
    PVector dir;
    
    float engine_max = 0.25F;
    float engine_fraction = 0;
    boolean pedal_down = false;
    float brake_max = 0.1F;
    boolean brake_down = false;
    
    float turning = 0;
    float wheel_turn_max = 0.8F;
    
    PVector world_wheel_dir;
    float wheel_turn_angle = 0;    
    float turn_rate = 0.05F;
    float turn_radius = 100;
    float angvel = 0;
    float angacc = 0;

    /**
     * The Box constructor placed corners about pos. updateCarInfo recomputes heading, wheel
     * direction and centre-pivot corners.
     */
    Car(float x, float y, float size_x, float size_y, float angle){
      super(x,y, size_x, size_y, angle);
      
      vel = new PVector(0,0);
      acc = new PVector(0,0);
      half_size = size.copy().mult(0.5F);
      r_matrix = new PVector[]{ new PVector(cos(angle), -sin(angle)), 
      new PVector(sin(angle), cos(angle)) };
      
      r_matrix_T = transpose(r_matrix);
      
      updateCarInfo();
      
    }
    
    public void updateCarInfo(){    
      findDir();
      findWorldWheelDir();
      calcCornersCar();
    }
    
    @Override
    public void update(){
      
      // Without steering input, the wheels ease back toward straight by turn_rate each step.
      if(turning != 0){
        turn(turning);
      }
      else{
        wheelReturn();
      }
      
  
      // Engine force points along the wheels, scaled by engine_fraction in [0, 1].
      acc.set(world_wheel_dir.copy().normalize().mult(engine_max*engine_fraction));
    
      vel.limit(5);
      // Drag is speed squared times 0.005, opposing the motion. At the speed cap of 5 it is 0.125,
      // half of full engine force.
      acc.sub(vel.copy().mult(vel.mag()*0.005F));
      
      // Braking pushes against the velocity, and the acceleration's size is then capped at the
      // current speed.
      if(brake_down){
        acc.sub(vel.copy().normalize().mult(brake_max));
        acc.limit(vel.mag());
      }
      
      
      vel.add(acc);
      pos.add(vel);
      
      // Body yaw per step is speed × wheel angle / turn_radius; at speed 5 with the wheel at 0.8
      // the body turns 0.04 radians.
      addAngle(vel.mag()*wheel_turn_angle/turn_radius);
      
      pedal_down = false;
      updateCarInfo();
    }
    
    /**
     * Rotates the four half-size offsets about the centre pos + half_size, so pos is the top-left
     * of the unrotated footprint.
     */
    public void calcCornersCar(){
      if(angle == 0){
        corners[0] = new PVector(pos.x, pos.y);
        corners[1] = new PVector(pos.x + size.x, pos.y);
        corners[2] = new PVector(pos.x, pos.y + size.y);
        corners[3] = new PVector(pos.x + size.x, pos.y + size.y);
      }
      else{
        corners[0] = vecMatMult2D(r_matrix_T, new PVector(-half_size.x,-half_size.y)).add(pos).add(half_size);
        corners[1] = vecMatMult2D(r_matrix_T, new PVector(half_size.x,-half_size.y)).add(pos).add(half_size);
        corners[2] = vecMatMult2D(r_matrix_T, new PVector(-half_size.x,half_size.y)).add(pos).add(half_size);
        corners[3] = vecMatMult2D(r_matrix_T, new PVector(half_size.x,half_size.y)).add(pos).add(half_size);
      }
    }
    
    /**
     * dir = -(row 1 of r_matrix_T) = (sin angle, -cos angle), which points up, (0,-1), at angle 0
     * and along +x at PI/2.
     */
    public void findDir(){
      dir = r_matrix_T[1].copy().mult(-1);
    }
    
    /**
     * With the wheel centred, fromAngle gives (0,-1), the same forward direction findDir uses in
     * car space.
     */
    public void findWorldWheelDir(){
      //you know the car's original wheel dir, with wheel_turn_angle 0
      //just rotate it according to the car's space's rotation
      world_wheel_dir = vecMatMult2D(r_matrix_T, PVector.fromAngle(wheel_turn_angle - radians(90)));
    }
    
    public void setEngineFrac(float f){
      engine_fraction = constrain(f, 0, 1);
    }
    
    public void addEngineFrac(float f){
      engine_fraction = constrain(engine_fraction + f, 0, 1);
    }
    
    /**
     * Steers by d × turn_rate, clamped to ±wheel_turn_max.
     */
    public void turn(float d){
      wheel_turn_angle = constrain(wheel_turn_angle + d*turn_rate, -wheel_turn_max, wheel_turn_max);
    }
    
    public void turnRight(){
      wheel_turn_angle = constrain(wheel_turn_angle + turn_rate, -wheel_turn_max, wheel_turn_max);
      println("turning right " + wheel_turn_angle);
    }
    
    public void turnLeft(){
      wheel_turn_angle = constrain(wheel_turn_angle - turn_rate, -wheel_turn_max, wheel_turn_max);
      println("turning left " + wheel_turn_angle);
    }
    
    /**
     * Moves the wheel angle turn_rate toward 0 without crossing it; 0.03 becomes 0, not -0.02.
     */
    public void wheelReturn(){
      if(wheel_turn_angle > 0){
        wheel_turn_angle = constrain(wheel_turn_angle - turn_rate, 0, wheel_turn_max);
      }
      else if(wheel_turn_angle < 0){
        wheel_turn_angle = constrain(wheel_turn_angle + turn_rate, -wheel_turn_max, 0);
      }
    }
    
          
  /**
   * Rebuilds the matrices, then calls updateCarInfo, so corners pivot about the centre.
   */
  @Override
  public void setAngle(float a){
    angle = a;
    r_matrix = new PVector[]{ new PVector(cos(a), -sin(a)), 
    new PVector(sin(a), cos(a)) };
    
    r_matrix_T = transpose(r_matrix);
    updateCarInfo();
  }
  
  @Override
  public void addAngle(float a){
    angle += a;
    r_matrix = new PVector[]{ new PVector(cos(angle), -sin(angle)), 
    new PVector(sin(angle), cos(angle)) };
    
    r_matrix_T = transpose(r_matrix);
    updateCarInfo();
  }
    
    /**
     * Draws the body and a front-pointing triangle in car space, then the wheels at the cached
     * corners with the front pair (0 and 1) turned by the wheel angle, then a heading line through
     * the centre.
     */
    @Override
    public void show(){
      if(!collided){
        fill(c);
      }
      else{
        fill(color(255,0,0));
      }
      noStroke();

      translate(pos.x + half_size.x,pos.y + half_size.y);
      rotate(angle);
      rect(-half_size.x,-half_size.y,size.x, size.y);
            
      noFill();
      stroke(255);
      strokeWeight(1);
      triangle(-half_size.x, half_size.y, half_size.x, half_size.y, 0, - half_size.y);
      
      resetMatrix();
      
      stroke(color(0,255,0));
      strokeWeight(5);
      for(int i = 0; i < 4; i++){
      }
      
      noStroke();
      fill(color(0,155,205));
      
      for(int i = 0; i < 4; i++){
        translate(corners[i].x, corners[i].y);
        if(i <= 1){
          rotate(wheel_turn_angle); 
        }
        rotate(angle);
        rect(-3,-6,6,12);
        resetMatrix();
      }
      strokeWeight(2);
      stroke(color(255,0,255));
      translate(pos.x + half_size.x, pos.y + half_size.y);
      line(-dir.x*10,-dir.y*10, dir.x*30, dir.y*30);
    }
  };

  
  /**
   * The evolving car. Speed is a scalar along dir, steering rotates the body directly, and 17 rays
   * measure the distance to the nearest box. Each step its network turns ray distances, speed and
   * goal offset into a throttle/coast/brake choice and a left/straight/right choice. Distance
   * travelled, direction changes and distance to the goal feed the fitness.
   */
  class CarBad extends Box{
    /**
     * Clamped to [0, max_vel] each step, so the car never reverses.
     */
    float vel;
    float max_vel = 5;
    float inv_max_vel = 1.0F/max_vel;
    float acc;
    
    /**
     * CarBad's own copy, set in its constructors and read by its corner, ray and drawing code.
     */
    PVector half_size;
    PVector dir;

    float engine_max = 0.25F;
    float engine_fraction = 0;
    boolean pedal_down = false;
    float brake_max = 0.1F;
    boolean brake_down = false;    

    /**
     * -1, 0 or 1 as chosen by the network; last_turning lets update count changes of choice.
     */
    int turning = 0;
    int last_turning = turning;
    float turn_rate = 0.05F;
    float wheel_turn_angle = 0;
    float wheel_turn_max = 0.05F;
    
    /**
     * Set once the car's x reaches map_width - 10; finished cars are no longer stepped.
     */
    boolean finished = false;
    
    /**
     * Chooses between evenly spaced rays and the cubic spread in findRayDirs.
     */
    boolean equal_dist_angle_rays = false;
    /**
     * ray_dists holds raw distances, with max_dist for a miss. ray_dists_norm clamps them to 500
     * and scales them to [0, 1] for the network.
     */
    PVector[] rays = new PVector[17];
    PVector[] ray_endpoints = new PVector[rays.length];
    float[] ray_dists = new float[rays.length];
    float[] ray_dists_norm = new float[rays.length];
    
    float max_dist = carsdriving2.max_dist;
    float inv_max_dist = carsdriving2.inv_max_dist;
    
    //vars for genetic alg and fitness
    float fitness;
    /**
     * fitness_not_norm is the raw score and fitness the car's share of the population total.
     * fitness_w_index is a {fitness, pop index} pair used for sorting.
     */
    float fitness_not_norm;
    float[] fitness_w_index;
    int num_dir_changes = 0;
    float dist_travelled = 0;
    /**
     * Stays at Float.MAX_VALUE until the first update measures the real distance.
     */
    float distsq_to_goal = Float.MAX_VALUE;
    
    NeuralNetwork2 nn2;
    float[] controls;
    
    /**
     * 0 draws no control readout, 1 draws it near the car, 2 at the bottom-left of the screen.
     */
    int control_box_pos = 0;
    boolean show_rays = false;
    
    /**
     * Low opacity so hundreds of overlapping cars stay readable.
     */
    int alpha = 15;
    
    {
      // Runs after the Box constructor, making cars white by default.
      c0 = color(255);
      c = c0;
    }
      
    /**
     * Builds a car with a freshly randomised network.
     */
    CarBad(float x, float y, float size_x, float size_y, float angle){
      super(x,y, size_x, size_y, angle);
      vel = 0;
      acc = 0;
            
      half_size = size.copy().mult(0.5F);
      r_matrix = new PVector[]{ new PVector(cos(angle), -sin(angle)), 
      new PVector(sin(angle), cos(angle)) };
      
      r_matrix_T = transpose(r_matrix);
      
      for(int i = 0; i < rays.length; i++){
        ray_endpoints[i] = new PVector(max_dist,max_dist);
      }
      
      // Must match the vector built in nn2Controls: 17 ray distances + speed + 2 goal-offset
      // components = 20 inputs, or 18 in world 2, which has no goal input.
      int inodes;
      if(world != 2){
        inodes = rays.length + 1 + 2;
      }
      else{
        inodes = rays.length + 1;
      }
      
      // 20 inputs, two hidden layers of 16, and 6 outputs, which nn2Controls reads as two groups
      // of three.
      nn2 = new NeuralNetwork2(inodes, new int[]{16,16}, 6, 0.1F);
      controls = new float[nn2.Onodes];
      
      // Heading, rays and corners must exist before the first findNearestHits or update.
      updateCarInfo();
    }
    
    /**
     * Uses the given network as is, not a copy. Breeding passes it a copyNN result, so each child
     * owns its own weights.
     */
    CarBad(float x, float y, float size_x, float size_y, float angle, NeuralNetwork2 nn2){
      super(x,y, size_x, size_y, angle);
      vel = 0;
      acc = 0;
            
      half_size = size.copy().mult(0.5F);
      r_matrix = new PVector[]{ new PVector(cos(angle), -sin(angle)), 
      new PVector(sin(angle), cos(angle)) };
      
      r_matrix_T = transpose(r_matrix);
      
      for(int i = 0; i < rays.length; i++){
        ray_endpoints[i] = new PVector(max_dist,max_dist);
      }      
      
      this.nn2 = nn2;
      controls = new float[nn2.Onodes];
      
      updateCarInfo();
    }
    
    public void updateCarInfo(){    
      updateCarDirs();
      calcCornersCar();
    }
    
    public void updateCarDirs(){
      findDir();
      findRayDirs();
    }
    
    /**
     * One driving step. checkCollided and findNearestHits must have run for this step, since the
     * network reads ray_dists_norm. The order is finish test, controls, speed, movement, rotation,
     * corners, then fitness statistics.
     */
    @Override
    public void update(){
      //check if finished
      checkFinished();
      
      //pass through nn2:
      controls = nn2Controls();
      
      //keep track of dir changes (fitness)
      if(turning != last_turning){
        // Counted when the steering choice differs from the previous step; calcFitness gives zero
        // to a car that never changed.
        num_dir_changes++;
      }
      
      //apply engine, etc
      acc = engine_max*engine_fraction;
      
      // Throttle adds 0.25 and drag subtracts 0.005 × speed. From rest, full throttle gives 0.25;
      // at speed 5 the net is still 0.225, so the max_vel clamp holds speed at 5. Without throttle
      // a further 0.007 is removed and the result is kept in [-speed, 0], so coasting slows the
      // car but never reverses it; at speed 5, coasting removes 0.032 per step.
      float friction;
      friction = 0.007F;
      acc -= vel*0.005F;
      
      if(!pedal_down){
        acc -= friction; 
        acc = constrain(acc, -abs(vel), 0);
      }
      
      // Braking adds 0.1 more deceleration under the same clamp; nn2Controls only chooses braking
      // with the throttle off.
      if(brake_down){
        acc -= brake_max;
        acc = constrain(acc, -abs(vel), 0);
      }
            
      vel += acc;
      vel = constrain(vel, 0, max_vel);
      // dir is unit length, so the car moves vel pixels along its heading.
      pos.add(dir.copy().mult(vel));
      
      //rotate the actual car
      if(abs(vel) > 0){
        // Turning happens only while moving; the turn per step is 0.05 × turning ×
        // calcTurnFraction(vel).
        addAngle(turn_rate*turning*calcTurnFraction(vel));
      }
      last_turning = turning;
            
      calcCornersCar();
      
      // Path length in tenths of a pixel, used for fitness in world 2.
      dist_travelled += vel*0.1F;
      distsq_to_goal = pos.copy().sub(goal_pos).magSq();
    }
    
    /**
     * With max_vel 5 this is f(v) = v·(15 − 2v)²/250. It is 0 at rest, 0.676 at speed 1, peaks at
     * 1.0 at speed 2.5 and falls to 0.5 at full speed, so cars turn hardest at half speed. At 2.5
     * a full turn command rotates 0.05 radians per step.
     */
    public float calcTurnFraction(float v){    
      return v*0.5F/(max_vel*sq(max_vel)) * sq(3*max_vel - 2*v);
    }
    
    public float[] nn2Controls(){
      //need to prepare inputs in order, to guarantee no mix up

      float[] inputs;
      // Inputs come in a fixed order: normalised ray distances, then speed / max_vel, then
      // (outside world 2) the goal offset divided by max_dist. array() yields x, y and z, so
      // subset keeps only x and y.
      if(world == 2){
        inputs = concat(ray_dists_norm, new float[]{vel*inv_max_vel});
      }
      else{
        
        PVector goal_dist = goal_pos.copy().sub(pos).mult(inv_max_dist);
        inputs = concat(concat(ray_dists_norm, new float[]{vel*inv_max_vel}), subset(goal_dist.array(),0,2));
      }
      
      // The input becomes a column vector, and the network's output column comes back as a flat
      // array of Onodes values.
      float[] _controls = toArray(nn2.check(toMatrix(inputs)));
      
      // Two-output mode compares each output with a dead band. Below 0.45, from 0.45 to 0.55, and
      // above 0.55 choose brake/coast/throttle and left/straight/right.
      if(nn2.Onodes == 2){
        if(_controls[0] < 0.45F){
          setEngineFrac(0);
          pedal_down = false;
          brake_down = true;
        }
        else if(_controls[0] >= 0.45F && _controls[0] < 0.55F){
          setEngineFrac(0);
          pedal_down = false;
          brake_down = false;
        }
        else if(_controls[0] >= 0.55F){
          setEngineFrac(1);
          pedal_down = true;
          brake_down = false;
        }
        
        if(_controls[1] < 0.45F){
          turning = -1;
        }
        else if(_controls[1] >= 0.45F && _controls[1] < 0.55F){
          turning = 0;
        }
        else if(_controls[1] >= 0.55F){
          turning = 1;
        }
      }
      else if(nn2.Onodes == 6){
        // Six-output mode takes the largest of the first three outputs to pick brake, coast or
        // throttle, and the largest of the last three to pick left, straight or right. Ties go to
        // the earlier option; drive outputs {0.2, 0.7, 0.4} mean coast.
        float[] drive_controls = subset(_controls, 0, 3);
        float[] dir_controls = subset(_controls, 3);
        
        float drivemax = max(drive_controls);
        float dirmax = max(dir_controls);
        
        if(drive_controls[0] == drivemax){
          setEngineFrac(0);
          pedal_down = false;
          brake_down = true;
        }
        else if(drive_controls[1] == drivemax){
          setEngineFrac(0);
          pedal_down = false;
          brake_down = false;
        }
        else if(drive_controls[2] == drivemax){
          setEngineFrac(1);
          pedal_down = true;
          brake_down = false;
        }
        
        if(dir_controls[0] == dirmax){
          turning = -1;
        }
        else if(dir_controls[1] == dirmax){
          turning = 0;
        }
        else if(dir_controls[2] == dirmax){
          turning = 1;
        }
      }
      
      return _controls;
    }
    
    /**
     * Same centre-pivot corners as Car: the unrotated footprint has pos as its top-left.
     */
    public void calcCornersCar(){
      if(angle == 0){
        corners[0] = new PVector(pos.x, pos.y);
        corners[1] = new PVector(pos.x + size.x, pos.y);
        corners[2] = new PVector(pos.x, pos.y + size.y);
        corners[3] = new PVector(pos.x + size.x, pos.y + size.y);
      }
      else{
        corners[0] = vecMatMult2D(r_matrix_T, new PVector(-half_size.x,-half_size.y)).add(pos).add(half_size);
        corners[1] = vecMatMult2D(r_matrix_T, new PVector(half_size.x,-half_size.y)).add(pos).add(half_size);
        corners[2] = vecMatMult2D(r_matrix_T, new PVector(-half_size.x,half_size.y)).add(pos).add(half_size);
        corners[3] = vecMatMult2D(r_matrix_T, new PVector(half_size.x,half_size.y)).add(pos).add(half_size);
      }
    }
    
    /**
     * (sin angle, -cos angle); the spawn angle PI/2 gives (1, 0), toward the goal.
     */
    public void findDir(){
      dir = r_matrix_T[1].copy().mult(-1);
    }
    
    public void findRayDirs(){
      // Kept only by the evenly spaced branch; the cubic branch rewrites every ray, including
      // index 0.
      rays[0] = dir;
      
      if(equal_dist_angle_rays){
        if(rays.length == 1){
          return;
        }
        
        // Integer division gives 180/16 = 11, so neighbouring rays are 11 degrees apart. Rays 2i
        // and 2i-1 are rotated i steps to either side of dir.
        float ray_angle_diff = radians(180/(rays.length - 1));
        
        //same as stored matrices but for ray rotation:
        PVector[] ray_r_matrix = {new PVector(cos(ray_angle_diff), -sin(ray_angle_diff)), 
        new PVector(sin(ray_angle_diff), cos(ray_angle_diff)) };
        
        PVector[] ray_r_matrix_T = transpose(ray_r_matrix);
        
        for(int i = 1; i < 1 + (rays.length - 1)/2; i++){
          //starts right of middle ray, and goes right in sequence, up to last ray
          rays[2*i] = vecMatMult2D(matPower2D(ray_r_matrix, i), dir);
          
          //left ray
          rays[2*i - 1] = vecMatMult2D(matPower2D(ray_r_matrix_T, i), dir);
        }
      }
      else{
        if(rays.length == 1){
          return;
        }
        
        //rays spread over a half circle, denser towards the front
        int a = 20;
        // Ray i has offset k = i - 8 in [-8, 8] and angle = car angle + f(k)/f(8) × 90° − 90°,
        // where f(k) = k³ + 20k and f(8) = 672. k = 0 gives dir itself and k = ±8 points straight
        // sideways. k = 1 is about 2.8° off and k = 4 about 19.3°, so rays bunch near the heading.
        float max_angle_func = angle_func((rays.length - 1)/2, a);
        float inv_max_angle_func = 1.0F/max_angle_func;
        for(int i = 0; i < rays.length; i++){
          rays[i] = PVector.fromAngle(angle + angle_func(i - (rays.length - 1)/2, a)*inv_max_angle_func*HALF_PI - HALF_PI);
        }
      }      
    }
    
    /**
     * Odd function, so offsets are symmetric about the middle ray.
     */
    public float angle_func(int x, int a){
      return x*x*x + a*x;
    }
    
    /**
     * The broad phase compares the car's pos (its unrotated top-left, not its centre) with each
     * box centre against the box's padded radius. Only close boxes get the exact corner tests, in
     * both directions. collided is only set here, never cleared.
     */
    public void checkCollided(ArrayList<Box> boxes){
      for(Box b : boxes){
        if(b.collidable){
          float dist_sq = pos.copy().sub(b.center).magSq();
          if(dist_sq <= b.max_extent_from_center_sq){
            if(checkBoxCollision(this, b)){
              collided = true;
            }
            else if(b.checkBoxCollision(b, this)){
              collided = true;
            }
          }
        }
      }
    }
    
    public void checkFinished(){
      if(pos.x >= map_width - 10){
        finished = true;
      }
    }
    
    /**
     * For each ray, keeps the nearest box distance; a ray that hits nothing keeps max_dist. The
     * normalised value clamps at 500, so 250 becomes 0.5 and anything from 500 up becomes 1.
     */
    public void findNearestHits(ArrayList<Box> boxes){
      for(int i = 0; i < rays.length; i++){
        int lowest_index = Integer.MAX_VALUE;
        float min = max_dist;
        
        FloatList all_dists = new FloatList();
        
        for(Box b : boxes){
           float d = checkRayHit(rays[i], b);
           
           all_dists.append(d);
           
           if(d < min){
             min = d;
             lowest_index = boxes.indexOf(b);
           }
        }
        
        if(lowest_index == Integer.MAX_VALUE){
          ray_dists[i] = max_dist;
        }
        else{
          ray_dists[i] = all_dists.get(lowest_index);
        }
        
        ray_dists_norm[i] = min(ray_dists[i], 500)*0.002F;
      }
    }
    
    //ray based on slabs method
    public float checkRayHit(PVector ray_dir, Box box){
      
      // Slab test in the box's own axes, starting from the car's centre. ex and ey are the box
      // corner's offset along the box axes, fx and fy the ray's components, and each slab gives
      // entry and exit distances t1 ≤ t2. The ray hits when the latest entry does not exceed the
      // earliest exit. tmin starts at 0, so boxes wholly behind the car miss and a car inside a
      // box gets 0. Rays are unit length, so the result is in pixels.
      PVector origin = pos.copy().add(half_size);
      
      float tmin = 0;
      float tmax = Float.MAX_VALUE;
      
      PVector delta = box.pos.copy().sub(origin);
      
      PVector xaxis = box.r_matrix_T[0];
      PVector yaxis = box.r_matrix_T[1];
      
      float ey = PVector.dot(delta, yaxis);
      float ex = PVector.dot(delta, xaxis);
      
      float fy = PVector.dot(ray_dir, yaxis);
      float fx = PVector.dot(ray_dir, xaxis);
      
      // A ray parallel to a box axis makes this reciprocal infinite under float arithmetic rather
      // than throwing.
      float gy = 1.0F/fy;
      float gx = 1.0F/fx;
      
      float t1 = ex*gx;
      float t2 = (ex + box.size.x)*gx;
      
      float w;
      
      if( t1 > t2){
        w = t1;
        t1 = t2;
        t2 = w;
      }
      if(t2 < tmax){
        tmax = t2;
      }
      if(t1 > tmin){
        tmin = t1;
      }
      
      t1 = ey*gy;
      t2 = (ey + box.size.y)*gy;
      
      if(t1 > t2){
        w = t1;
        t1 = t2;
        t2 = w;
      }
      if(t2 < tmax){
        tmax = t2;
      }
      if(t1 > tmin){
        tmin = t1;
      }
      if(tmax < tmin){
        return max_dist;
      }
      return tmin;
    }
    
    public void setEngineFrac(float f){
      engine_fraction = constrain(f, 0, 1);
    }
    
    public void addEngineFrac(float f){
      engine_fraction = constrain(engine_fraction + f, 0, 1);
    }
            
    /**
     * Rebuilds the matrices and then heading, rays and corners, so the rays follow every turn.
     */
    @Override
    public void setAngle(float a){
      angle = a;
      r_matrix = new PVector[]{ new PVector(cos(a), -sin(a)), 
      new PVector(sin(a), cos(a)) };
      
      r_matrix_T = transpose(r_matrix);
      updateCarInfo();
    }
      
    @Override
    public void addAngle(float a){
      angle += a;
      r_matrix = new PVector[]{ new PVector(cos(angle),  -sin(angle)),
      new PVector(sin(angle), cos(angle)) };
      
      r_matrix_T = transpose(r_matrix);
      updateCarInfo();
    }
    
    
    /**
     * Changes this car's network in place.
     */
    public void mutateNN(float ma, float mc){
      nn2.mutate(ma, mc);
    }
    
    //crosses nn with a parent's nn
    public void crossover(CarBad parent){
      // Uniform crossover in place: each weight and bias of this car's network is replaced by the
      // parent's with probability 0.5.
      nn2.crossover(parent.nn2);
    }
    
    public NeuralNetwork2 copyNN(){
      return nn2.copyNN();
    }
    
    /**
     * Collided cars are red at three times the opacity, finished cars green, and others their own
     * colour. The body is drawn rotated about its centre, matching calcCornersCar.
     */
    @Override
    public void show(){
      resetMatrix();
      
      if(collided){
        fill(color(255,50,50), alpha*3);
      }
      else if(finished){
        fill(color(0,255,0), alpha);
      }
      else{
        fill(c, alpha);
      }
      noStroke();

      translate(pos.x + half_size.x,pos.y + half_size.y);
      rotate(angle);
      rect(-half_size.x,-half_size.y,size.x, size.y);
      resetMatrix();
      
      if(show_rays){
        strokeWeight(2);
        stroke(color(255,0,255));
        translate(pos.x + half_size.x, pos.y + half_size.y);
        for(int i = 0; i < rays.length; i++){
          // Each ray is drawn from the car's centre out to its measured hit distance.
          line(0,0, rays[i].x*ray_dists[i], rays[i].y*ray_dists[i]);
        }
      }
      
      // Shows only the first two outputs, cut to five decimals by truncate.
      if(control_box_pos != 0){
        
        textSize(11.75F);
        stroke(0);
        fill(255);

        if(control_box_pos == 1){
          translate(0,1.5F*size.y);
          rect(-60,-20, 120, 30);
          fill(0);
          
          text("controls[0]: " + str(truncate(controls[0],5)), -59, -9);
          text("controls[1]: " + str(truncate(controls[1],5)), -59, 6);
        }
        else if(control_box_pos == 2){
          resetMatrix();
          translate(15, map_height - 45);
          rect(0,0,120, 30);
          fill(0);
          text("controls[0]: " + str(truncate(controls[0],5)), 1, 12);
          text("controls[1]: " + str(truncate(controls[1],5)), 1, 27);
        }        
      }
    }
  };
  
  /**
   * Outside world 2, the raw score is (max_dist² − squared distance to goal) × 0.001. It is zero
   * for a car that never changed steering and doubled for a finished car. For example, max_dist² ≈
   * 2,080,000, so a car 200 pixels away scores (2,080,000 − 40,000) × 0.001 = 2040, or 4080 if
   * finished. Scores are then divided by their sum so the fitness values add to 1 for roulette
   * selection.
   */
  public void calcFitness(){
    float sum = 0;
    for(CarBad cb : pop){
      
      if(world == 2){
        //base fitness on distance travelled:
        cb.fitness_not_norm = pow(cb.dist_travelled,2);
      }
      else{
        //base fitness on distance from car to goal and if it finished:
        cb.fitness_not_norm = pow(cb.max_dist*cb.max_dist - cb.distsq_to_goal,1)*0.001F*(cb.num_dir_changes == 0?0:1);
        if(cb.finished){
          cb.fitness_not_norm *= 2;
        }
      }
      
      sum += cb.fitness_not_norm;
    }
    
    float inv_sum = 1.0F/sum;
    for(CarBad cb : pop){
      cb.fitness = cb.fitness_not_norm*inv_sum;
      // The index is stored as a float so the pair can be sorted as one float array.
      cb.fitness_w_index = new float[]{cb.fitness, pop.indexOf(cb)};
      if(cb.finished){
      }
    }
  }
  
  /**
   * Roulette pick: subtracts fitness values from a random number in [0, 1) until it drops to 0 or
   * below, then steps back one to the car whose share contained it. The picked parent's network is
   * mutated in place before being copied, so parent and child both carry the change.
   */
  public CarBad pickCarBad(float ma, float mc){
    int index = 0;
    float rnd = random(1);
    while(rnd > 0){
      if(index == popsize){
        break;
      }
      rnd -= pop.get(index).fitness;
      index++;
    }
    
    // If rounding leaves the fitness sum short, the loop stops at popsize and this step yields the
    // last car.
    index--;
    
    CarBad cb = pop.get(index);
    cb.mutateNN(ma,mc);
    CarBad newcb = new CarBad(car_spawn_info[0],car_spawn_info[1],car_spawn_info[2],car_spawn_info[3],car_spawn_info[4],
    cb.copyNN());
    return newcb;
  }
  
  /**
   * Picks a given car instead. Elitism calls it with mc = 0, so random(1) < 0 never holds and the
   * best network passes on unchanged, drawn in black.
   */
  public CarBad pickCarBad(float ma, float mc, int index){
    CarBad cb = pop.get(index);
    cb.mutateNN(ma,mc);
    CarBad newcb = new CarBad(car_spawn_info[0],car_spawn_info[1],car_spawn_info[2],car_spawn_info[3],car_spawn_info[4],
    cb.copyNN());
    
    newcb.setDefaultColor(color(0));
    newcb.setColor(color(0));
    return newcb;
  }
  
  /**
   * Scores and sorts pop, records best and median distances, then fills nextpop with popsize
   * children. With the default flags, a median distance under 500 breeds uniformly from the top
   * half, with mutation scaled by 0.1 if the median is under 80 pixels and by 0.5 otherwise.
   * Otherwise the best car is copied unchanged and the rest come from roulette crossover.
   */
  public void getNextGen(){    
    calcFitness();
    // Rows are {fitness, pop index} pairs in descending fitness, so place 0 is the best car.
    float[][] fitnessarray = sortPopFitnessArray();
       
    int best_index = findCarBadIndex(fitnessarray, 0);
    // Place 249 of the descending order, the lower middle of 500.
    int med_index = findCarBadIndex(fitnessarray, popsize/2 - 1);
    // Stores the car object itself; the save button later writes its network.
    best_carbads.add(pop.get(best_index));
    
    // Distances are those of the cars ranked best and middle by fitness, which are not necessarily
    // the closest or median distances.
    best_dists.append(sqrt(pop.get(best_index).distsq_to_goal));
    med_dists.append(sqrt(pop.get(med_index).distsq_to_goal));
    
    float ma = 1;
    float mc = 1;
    
    // Pop indices of the 250 fittest cars: rows 0 to 249 of the sorted array, column 1.
    float[] fitnessarray_tomed = getArrayColumn(multiDimSubset(fitnessarray, 0, popsize/2),1);
    
    if(alwaysdomedian && med_dists.get(med_dists.size() - 1) < 500){
      
      // 80 pixels (map_height × 0.1) separates the fine and coarse mutation scales.
      if(med_dists.get(med_dists.size() - 1) < map_height*0.1F){
        for(int i = 0; i < popsize; i++){
          nextpop.add(doCrossoverRandom(ma*0.1F,mc*0.1F, fitnessarray_tomed));
        }
      }
      else{
        for(int i = 0; i < popsize; i++){
          nextpop.add(doCrossoverRandom(ma*0.5F,mc*0.5F, fitnessarray_tomed));
        }
      }
      
    }
    
    //last index is last gen median
    else if(domedianwipeout){
      if(med_dists.get(med_dists.size() - 1) < map_height*0.1F){
        //breed from the better half only
        for(int i = 0; i < popsize; i++){
          println("median finished");
          nextpop.add(doCrossoverRandom(ma*0.5F,mc*0.5F, fitnessarray_tomed));
        }
      }
      else{
        // Elite: one unchanged copy of the best car; the popsize − 1 roulette children that follow
        // bring nextpop to popsize.
        nextpop.add(pickCarBad(0.1F,0,best_index));
        for(int i = 0; i < popsize - 1; i++){
          nextpop.add(doCrossover(ma*0.5F,mc*0.5F));
        }
      }
    }
    
    
    //do best carbad wipeout
    else{
      nextpop.add(pickCarBad(0.1F,0,best_index));
      for(int i = 0; i < popsize - 1; i++){
        nextpop.add(doCrossover(ma*0.5F,mc*0.5F));
      }
    }
  }
  
  /**
   * Copies rows from start up to count into a new array with count rows; getNextGen calls it with
   * start 0.
   */
  public float[][] multiDimSubset(float[][] array, int start, int count){
    float[][] temp = new float[count][array[0].length];
    for(int i = start; i < count; i++){
      for(int j = 0; j < temp[0].length; j++){
        temp[i][j] = array[i][j];
      }
    }
    return temp;
  }
  
  public float[] getArrayColumn(float[][] array, int col){
    float temp[] = new float[array.length];
    for(int i = 0; i < temp.length; i++){
      temp[i] = array[i][col];
    }
    return temp;
  }
  
  /**
   * A decaying schedule: g = 1 gives about 0.5 × (1 + 1.5/1.5) = 1, g = 5 about 0.60, and it falls
   * toward 0 as g grows.
   */
  public float mutationRateFunc(float g){
    return 0.5F*(1/sqrt(g) + 1.5F/(1 + exp(0.1733F*(g - 5))));
  }
  
  /**
   * Picks two parents by roulette, like pickCarBad but stopping once the remainder goes below 0.
   * With fitness 0.5, 0.3, 0.2 and a draw of 0.6, the remainder is 0.1 after the first car and
   * −0.2 after the second, so index 1 is picked. The child starts from A's copied network, takes
   * each gene from B with probability 0.5, then mutates; the parents are left unmodified.
   */
  public CarBad doCrossover(float ma, float mc){
    int indexA = 0;
    float rnd = random(1);
    
    
    while(rnd >= 0){
      if(indexA == popsize){
        break;
      }
      rnd -= pop.get(indexA).fitness;
      indexA++;
    }
    indexA--;
    
    int indexB = 0;
    rnd = random(1);
    
    while(rnd >= 0){
      if(indexB == popsize){
        break;
      }
      rnd -= pop.get(indexB).fitness;
      indexB++;
    }
    indexB--;
    
    CarBad parentA = pop.get(indexA);
    CarBad parentB = pop.get(indexB);
    
    CarBad newcb = new CarBad(car_spawn_info[0],car_spawn_info[1],car_spawn_info[2],car_spawn_info[3],car_spawn_info[4],
    parentA.copyNN());
    newcb.crossover(parentB);
    newcb.mutateNN(ma,mc);
  
    
    return newcb;
  }
  
  /**
   * Picks both parents uniformly from the listed pop indices, so every listed car is equally
   * likely; A and B can be the same car.
   */
  public CarBad doCrossoverRandom(float ma, float mc, float[] carstopickfrom){
    int indexA = (int)random(carstopickfrom.length);
    int indexB = (int)random(carstopickfrom.length);
    
    //carstopickfrom holds pop indices
    CarBad parentA = pop.get((int)carstopickfrom[indexA]);
    CarBad parentB = pop.get((int)carstopickfrom[indexB]);
    
    CarBad newcb = new CarBad(car_spawn_info[0],car_spawn_info[1],car_spawn_info[2],car_spawn_info[3],car_spawn_info[4],
    parentA.copyNN());
    newcb.crossover(parentB);
    newcb.mutateNN(ma,mc);
    
    return newcb;
  }
  
  /**
   * Sorts references to each car's {fitness, index} pair by fitness, highest first; the pairs
   * themselves are not altered.
   */
  public float[][] sortPopFitnessArray(){
    float[][] pop_fitness_w_index = new float[popsize][2];
    for(int i = 0; i < pop.size(); i++){
      pop_fitness_w_index[i] = pop.get(i).fitness_w_index;
    }
    
    Arrays.sort(pop_fitness_w_index,new Comparator<float[]>(){
        @Override
        public int compare(float[] o1, float[] o2){
          return Float.compare(o2[0], o1[0]);
        }
      }
    );
    
    return pop_fitness_w_index;
  }
  
  public int findCarBadIndex(float[][] fitnessarray, int place){ //place is index in array
    //return the pop index, which is more important. otherwise a lot of searching!
    
    //using nested array
    int index = (int)fitnessarray[place][1];

    return index;
  }

  /**
   * Dense float matrix stored as matrix[row][col]. The arithmetic methods return new matrices and
   * leave their operands unchanged; randomize alters this one.
   */
  class Matrix{
    
    int rows;
    int cols;
    
    float[][] matrix;
    
    Matrix(int rows, int cols){
      
      this.rows = rows;
      this.cols = cols;
      
      matrix = new float[rows][cols];
      
      // New matrices start filled with 1.
      for(int j = 0; j < rows; j++){
        for(int i = 0; i < cols; i++){
          matrix[j][i] = 1;
        }
      }
    }
    
    public int getRows(){
      return matrix.length;
    }
    
    public int getCols(){
      return matrix[0].length;
    }
    
    public Matrix copy(){
      Matrix copy = new Matrix(rows, cols);
      for(int j = 0; j < rows; j++){
        for(int i = 0; i < cols; i++){
          copy.matrix[j][i] = matrix[j][i];
        }
      }
      return copy;
    }
    
    public float sigmoid(float x){
      return 1/(1 + exp(-x));
    }
    
    /**
     * Uniform values in [-mag, mag).
     */
    public void randomize(float mag){
      for(int j = 0; j < rows; j++){
        for(int i = 0; i < cols; i++){
          matrix[j][i] = random(2*mag) - mag;
        }
      }
    }
    
    public Matrix scalarMult(float scalar){
      Matrix result = new Matrix(rows,cols);
      for(int j = 0; j < rows; j++){
        for(int i = 0; i < cols; i++){
          result.matrix[j][i] = this.matrix[j][i]*scalar;
        }
      }
      return result;
    }

    /**
     * Standard product of (rows × m2.rows) and (m2.rows × m2.cols). The inner loop runs over
     * m2.rows, which must equal this matrix's column count.
     */
    public Matrix matrixMult(Matrix m2){
      Matrix result = new Matrix(rows, m2.cols);
      for(int j = 0; j < rows; j++){
        for(int i = 0; i < m2.cols; i++){
          float elem = 0;
          for(int e = 0; e < m2.rows; e++){
            elem += this.matrix[j][e]*m2.matrix[e][i];
          }
          result.matrix[j][i] = elem;
        }
      }
      return result;
    }
    
    public Matrix elemMult(Matrix m){
      Matrix result = new Matrix(rows, cols);
      for(int j = 0; j < rows; j++){
        for(int i = 0; i < cols; i++){
          result.matrix[j][i] = matrix[j][i] * m.matrix[j][i];
        }
      }
      return result;
    }
    
    public Matrix elemAdd(float scalar){
      Matrix result = new Matrix(rows,cols);
      for(int j = 0; j < rows; j++){
        for(int i = 0; i < cols; i++){
          result.matrix[j][i] = matrix[j][i] + scalar;
        }
      }
      return result;
    }
    
    
    public Matrix matrixAdd(Matrix m1){
      Matrix result = new Matrix(rows,cols);
      for(int j = 0; j < rows; j++){
        for(int i = 0; i < cols; i++){
          result.matrix[j][i] = matrix[j][i] + m1.matrix[j][i];
        }
      }
      return result;
    }
    
    public Matrix elemSub(float scalar){
      Matrix result = new Matrix(rows,cols);
      for(int j = 0; j < rows; j++){
        for(int i = 0; i < cols; i++){
          result.matrix[j][i] = matrix[j][i] - scalar;
        }
      }
      return result;
    }
    
    public Matrix matrixSub(Matrix m1){
      Matrix result = new Matrix(rows,cols);
      for(int j = 0; j < rows; j++){
        for(int i = 0; i < cols; i++){
          result.matrix[j][i] = matrix[j][i] - m1.matrix[j][i];
        }
      }
      return result;
    }

    public Matrix transpose(){
    Matrix transposed = new Matrix(cols,rows);
    
    
      for(int j = 0; j < rows; j++){
        for(int i = 0; i < cols; i++){
          transposed.matrix[i][j] = matrix[j][i];
        }
      }
      return transposed;
    }
    
    /**
     * Sigmoid of every element, so layer outputs lie in (0, 1), the range the control thresholds
     * in nn2Controls assume.
     */
    public Matrix actFunction(){
      Matrix result = new Matrix(rows,cols);
      for(int j = 0; j < rows; j++){
        for(int i = 0; i < cols; i++){
          result.matrix[j][i] = sigmoid(matrix[j][i]);
        }
      }
      return result;
    }
    
    public void printMatrix(){
      for(int j = 0; j < rows; j++){
        for(int i = 0; i < cols; i++){
          print(matrix[j][i] + " ");
        }
        println("");
      }
    }
  }
  
  /**
   * Wraps the given array without copying, so changes through either are seen by both.
   */
  public Matrix toMatrix(float[][] array){
    Matrix result = new Matrix(array.length, array[0].length);
    result.matrix = array;
    
    return result;
  }
  
  /**
   * Builds a column vector with one row per value.
   */
  public Matrix toMatrix(float[] array){
    Matrix result = new Matrix(array.length,1);
    for(int i = 0; i < array.length; i++){
      result.matrix[i][0] = array[i];
    }
    return result;
  }
  
  /**
   * A row vector returns its row array directly and a column vector returns the first row of its
   * transpose. Anything else prints a message and returns {0}.
   */
  public float[] toArray(Matrix mat){
    int dims[] = new int[]{mat.matrix.length,mat.matrix[0].length};
    
    float[] array;
    if(dims[0] == 1){
      array = mat.matrix[0];
    }
    else if(dims[1] == 1){
      array = mat.transpose().matrix[0];
    }
    else{
      println("Can only be used on a vector!");
      array = new float[]{0};
    }
    
    return array;
  }
  
  /**
   * One dense layer computing output = sigmoid(weights · input + biases). weights is out_nodes ×
   * in_nodes, so it multiplies a column input.
   */
  class Layer implements Serializable{
    int in_nodes;
    int out_nodes;
    
    Matrix weights;
    Matrix biases;
    
    Layer(int in_nodes, int out_nodes){
      
      this.in_nodes = in_nodes;
      this.out_nodes = out_nodes;
      
      weights = new Matrix(out_nodes,in_nodes);
      biases = new Matrix(out_nodes,1);
      
      // Initial weights and biases are uniform in [-3, 3).
      weights.randomize(3);
      biases.randomize(3);
    }
    
    //serializes the layer's own numbers, not the sketch it belongs to
    private Object writeReplace(){
      // ObjectOutputStream writes this Object[] in place of the layer: two boxed ints and the two
      // float[][] grids. Reading the stream back yields that array, not a Layer.
      return new Object[]{in_nodes, out_nodes, weights.matrix, biases.matrix};
    }
    
    /**
     * Accepts a column of in_nodes values, or a row, which is transposed first. Any other shape
     * prints a message and returns null.
     */
    public Matrix feed(Matrix inputs){
      if(!(inputs.rows == in_nodes && inputs.cols == 1)){
        if(!(inputs.rows == 1 && inputs.cols == in_nodes)){
          println("inputs don't have correct dimentions");
          return null;
        }
        else{
          inputs = inputs.transpose();
        }
      }
      return weights.matrixMult(inputs).matrixAdd(biases).actFunction();
    }
    
    /**
     * Each call wraps the shared stream in a new ObjectOutputStream, which writes its own stream
     * header before the layer. A file from NeuralNetwork2.serialize therefore holds one
     * header-plus-object block per layer. The stream is flushed here and closed by the caller.
     */
    public void serialize(FileOutputStream fileout){
    try {
      ObjectOutputStream out = new ObjectOutputStream(fileout);
      out.writeObject(this);
      out.flush();
    }
    catch (IOException i){
      i.printStackTrace();
    }
  }
  };
  
  /**
   * Feed-forward network of sigmoid layers: Inodes → each size in Hlayers → Onodes. Mutation,
   * crossover and copying walk the same layer list that check runs inputs through.
   */
  class NeuralNetwork2{
    int Inodes;
    int[] Hlayers;
    int num_hiddens;
    int Onodes;
    
    Layer[] layers; 
    
    //layer_outs is a bit of a waste since you need first_layer_out and last_layer_out
    //essentially
    //unless you need it to backpropagate
    Matrix[] layer_outs;
       
    /**
     * Index of the output layer in layers and layer_outs; with two hidden layers it is 2.
     */
    int out_layer;
    
    float lr;
    
    NeuralNetwork2(int Inodes, int[] Hlayers, int Onodes, float lr){
      this.lr = lr;
      
      this.Inodes = Inodes;
      this.Hlayers = Hlayers;
      this.Onodes = Onodes;
      
      num_hiddens = Hlayers.length;
      out_layer = num_hiddens+1 - 1;
      
      layers = new Layer[num_hiddens + 1];
      layer_outs = new Matrix[num_hiddens+1];
      // For CarBad, with 20 inputs and {16,16}, the layers are 20→16, 16→16 and 16→6.
      layers[0] = new Layer(Inodes, Hlayers[0]);
      for(int i = 0; i < num_hiddens - 1; i++){
        layers[i+1] = new Layer(Hlayers[i],Hlayers[i+1]);        
      }
      layers[num_hiddens+1 - 1] = new Layer(Hlayers[num_hiddens-1],Onodes);
    }
    
    //really just check, but stores out of each layer for backpropagation later
    public Matrix[] feedForward(Matrix inputs){
      
      // layer_outs[i] is the output of layers[i]. The array is reused, so each call overwrites the
      // previous results.
      layer_outs[0] = layers[0].feed(inputs);
      
      for(int i = 0; i < out_layer; i++){
        layer_outs[i+1] = layers[i+1].feed(layer_outs[i]);
      }
      
      return layer_outs;
    }
    
    public void mutate(float ma, float mc){
      //mutate_amount, max_change
      //for each layer, weights, biases: if random < , mutate+= random amount, can be +,-
      for(int l = 0; l < out_layer+1; l++){
        
        // Works on the layer's own matrices in place. Each gene changes with probability mc by a
        // uniform amount in [-ma, ma). With mc = 0.5 and ma = 0.5, about half the genes move by at
        // most 0.5; mc = 0 changes none.
        Matrix tempweights = layers[l].weights;
        Matrix tempbiases = layers[l].biases;
        
        for(int j = 0; j < tempweights.rows; j++){
          for(int i = 0; i < tempweights.cols; i++){
            if(random(1) < mc){
              tempweights.matrix[j][i] += (random(2) - 1)*ma;
            }
          }
        }
        for(int j = 0; j < tempbiases.rows; j++){
          for(int i = 0; i < tempbiases.cols; i++){
            if(random(1) < mc){
              tempbiases.matrix[j][i] += (random(2) - 1)*ma;
            }
          }
        }
        
        layers[l].weights = tempweights;
        layers[l].biases = tempbiases;
      }    
    }
    
    /**
     * Copies genes in place into this network; the parent must have the same layer shapes.
     */
    public void crossover(NeuralNetwork2 parent){
      
      for(int l = 0; l < out_layer+1; l++){
        
        Matrix tempweights = layers[l].weights;
        Matrix tempbiases = layers[l].biases;
        
        Matrix pweights = parent.layers[l].weights;
        Matrix pbiases = parent.layers[l].biases;
        
        for(int j = 0; j < tempweights.rows; j++){
          for(int i = 0; i < tempweights.cols; i++){
            if(random(1) < 0.5F){
              tempweights.matrix[j][i] = pweights.matrix[j][i];
            }
          }
        }
        for(int j = 0; j < tempbiases.rows; j++){
          for(int i = 0; i < tempbiases.cols; i++){
            if(random(1) < 0.5F){
              tempbiases.matrix[j][i] = pbiases.matrix[j][i];
            }
          }
        }
        
        layers[l].weights = tempweights;
        layers[l].biases = tempbiases;
      }
    
    }
    
    /**
     * Returns the Onodes × 1 output column.
     */
    public Matrix check(Matrix inputs){
      Matrix[] from_feed = feedForward(inputs);
      Matrix outputs = from_feed[out_layer];
      return outputs;
    }
    
    /**
     * Creates a network of the same shape, then overwrites its random initial values with this
     * network's weights and biases. The Hlayers array itself is shared.
     */
    public NeuralNetwork2 copyNN(){
    NeuralNetwork2 nn2copy = new NeuralNetwork2(Inodes, Hlayers, Onodes, lr);
    
    for(int l = 0; l < out_layer+1; l++){
        
        Matrix tempweights = layers[l].weights;
        Matrix tempbiases = layers[l].biases;
        
        for(int j = 0; j < tempweights.rows; j++){
          for(int i = 0; i < tempweights.cols; i++){
              nn2copy.layers[l].weights.matrix[j][i] = layers[l].weights.matrix[j][i];
          }
        }
        for(int j = 0; j < tempbiases.rows; j++){
          for(int i = 0; i < tempbiases.cols; i++){
              nn2copy.layers[l].biases.matrix[j][i] = layers[l].biases.matrix[j][i];
          }
        }
      }  
    return nn2copy;  
    }
    
    /**
     * Writes the layers in order to the named file through Layer.serialize, then closes it; an
     * IOException is printed and the method returns.
     */
    public void serialize(String filename){
    try {
      FileOutputStream fileout = new FileOutputStream(filename);
      
      for(int l = 0; l < layers.length; l++){
        layers[l].serialize(fileout);
      }      
      fileout.close();
    }
    catch (IOException i){
      i.printStackTrace();
    }
  }
  }
  
  /**
   * Appends boxes for the selected world; callers clear boxes first when regenerating. Worlds 1, 2
   * and 4 delete random boxes that overlap a spawn or goal mask, then add boundary walls.
   */
  public void drawWorld(){
    if(world == 0){
      boxes.add(new Box(10,10,100,10,0));  
      boxes.add(new Box(10,10,100,10, PI/2));
      boxes.add(new Box(120,10,100,10, PI/2));
      boxes.add(new Box(10,110,100,10, PI/2));
      boxes.add(new Box(120,110,100,10, PI/2));
      boxes.add(new Box(10,210,100,10, PI/2 - 0.1F));
      boxes.add(new Box(120,210,100,10, PI/2 - 0.1F));
      boxes.add(new Box(19,310,100,10, PI/2 - 0.2F));  
      boxes.add(new Box(129,310,100,10, PI/2 - 0.2F));
    }
    else if(world == 1){
      
      // 40 random rotated boxes, each side from 50 up to 150 pixels.
      for(int i = 0; i < 40; i++){
        boxes.add(new Box(random(map_width), random(map_height*1) + map_height*0, (random(20)+10)*5, (random(20)+10)*5,random(TWO_PI)));
      }
      
      //clear space for car spawn and goal
      Box spawn_mask = new Box(150,350,150, 100, 0);
      Box goal_mask = new Box(1100, 320, 100, 160, 0);
      // Iterates backwards so removing an element does not shift the ones still to visit. Each
      // mask is tested both ways because checkBoxCollision only looks at the other box's corners.
      for(int i = boxes.size()-1; i >= 0; i--){
        Box b = boxes.get(i);
        if(spawn_mask.checkBoxCollision(spawn_mask, b)){
          boxes.remove(b);
        }
        else if(b.checkBoxCollision(b, spawn_mask)){
          boxes.remove(b);
        }
        else if(goal_mask.checkBoxCollision(goal_mask, b)){
          boxes.remove(b);
        }
        else if(b.checkBoxCollision(b, goal_mask)){
          boxes.remove(b);
        }
      }
      spawn_mask = null;
      goal_mask = null;

      //boundaries:
      boxes.add(new Box(0,map_height - 10, map_width, 10, 0)); //bot
      // The top wall is split, leaving an opening from x = 480 to 720.
      boxes.add(new Box(0, 0, 2*map_width/5, 10, 0)); //top left
      boxes.add(new Box(3*map_width/5,0, 2*map_width/5, 10, 0)); //top right
      boxes.add(new Box(0, 0, 10, map_height, 0)); //left
      boxes.add(new Box(map_width - 10, 0, 10, map_height, 0)); //right

    }
    else if(world == 2){ //go right world
      
      for(int i = 0; i < 40; i++){
        boxes.add(new Box(random(map_width), random(map_height*1) + map_height*0, (random(20)+10)*5, (random(20)+10)*5,random(TWO_PI)));
      }
      
      //clear space for car spawn
      Box spawn_mask = new Box(150,350,150, 100, 0);
      for(int i = boxes.size()-1; i >= 0; i--){
        Box b = boxes.get(i);
        if(spawn_mask.checkBoxCollision(spawn_mask, b)){
          boxes.remove(b);
        }
        else if(b.checkBoxCollision(b, spawn_mask)){
          boxes.remove(b);
        }
      }
      spawn_mask = null;
      
      //boundaries:
      boxes.add(new Box(0,0, map_width, 10, 0)); //top
      boxes.add(new Box(0,map_height - 10, map_width, 10, 0)); //bot
      boxes.add(new Box(0, 0, 10, map_height, 0)); //left
      boxes.add(new Box(map_width - 10, 0, 10, map_height, 0)); //right
    }
    
    else if(world == 3){

      boxes.add(new Box(0,0, map_width, 10, 0)); //top
      boxes.add(new Box(0,map_height - 10, map_width, 10, 0)); //bot
      boxes.add(new Box(0, 0, 10, map_height, 0)); //left
      boxes.add(new Box(map_width - 10, 0, 10, map_height, 0)); //right
    }
    else if(world == 4){
      // 30 attempts, each adding at most one box, so world 4 has up to 30 obstacles plus walls.
      for(int i = 0; i < 30; i++){
        world4BoxSpawner(0);
      }
      
      // The gap centre falls between 90 and 710, so the 160-pixel gap (±80) stays clear of the top
      // and bottom walls. goal_pos sits on the right edge at that height.
      goal_y_center = random(map_height*0.1F+10,map_height*0.9F - 10);
      goal_pos = new PVector(map_width, goal_y_center);
      
      // Clears x from −100 to 200 and y from 325 to 475 around the spawn point at (50, 395).
      Box spawn_mask = new Box(-100,car_spawn_info[1] - 70,300, 150, 0);
      
      //                                     size of the goal slot
      Box goal_mask = new Box(map_width - 100,goal_y_center - map_height*0.1F, 200, map_height*0.2F, 0);
      spawn_mask.c = color(255,0,0);
      goal_mask.c = color(255,0,0);
      // Same two-way mask removal as in world 1.
      for(int i = boxes.size()-1; i >= 0; i--){
        Box b = boxes.get(i);
        if(spawn_mask.checkBoxCollision(spawn_mask, b)){
          boxes.remove(b);
        }
        else if(b.checkBoxCollision(b, spawn_mask)){
          boxes.remove(b);
        }
        
        else if(goal_mask.checkBoxCollision(goal_mask, b)){
          boxes.remove(b);
        }
        else if(b.checkBoxCollision(b, goal_mask)){
          boxes.remove(b);
        }       
      }
      spawn_mask = null;
      // The right wall is built in two pieces around the gap; for goal_y_center 400 they cover y
      // 0–320 and 480–800.
      goal_mask = null;
      
            
    //top
    boxes.add(new Box(0,0, map_width, 10, 0));
    //bot
    boxes.add(new Box(0,map_height - 10, map_width, 10, 0));
    //left
    boxes.add(new Box(0, 0, 10, map_height, 0));
    //right top half
    boxes.add(new Box(map_width - 10, 0, 10, goal_y_center - map_height*0.1F, 0));
    //right bot half
    boxes.add(new Box(map_width - 10, goal_y_center + map_height*0.1F, 10,map_height*0.9F - goal_y_center, 0));

    }
  }
  
  //adds a random box that keeps clear of the others, retrying up to 50 times
  public void world4BoxSpawner(int counter){
    // A candidate is rejected if its centre is within sqrt(((w + bw + 15)/2)² + ((h + bh +
    // 15)/2)²) of any existing centre, using unrotated sizes; two 100×100 boxes must be more than
    // about 152 pixels apart. A rejection retries recursively until counter reaches 50, so there
    // are up to 51 tries before giving up silently. An empty list takes the first box unchecked,
    // and the parameter counter hides the field of the same name.
    if(boxes.size() != 0){
      float x = random(map_width);
      float y = random(map_height);
      // Sizes from 50 up to 150.
      float w = (random(2)+1)*50;
      float h = (random(2)+1)*50;
      Box bnew = new Box(x,y,w,h, random(TWO_PI));
      boolean can_add = true;
      for(Box b : boxes){
        if(bnew.center.copy().sub(b.center).magSq() <= 0.25F*(w + b.size.x + 15)*(w + b.size.x + 15) + 0.25F*(h + b.size.y + 15)*(h + b.size.y + 15)){
          can_add = false;
          break;
        }
      }
       
      if(can_add){
        boxes.add(bnew);
      }
      else{
        if(counter < 50){
          world4BoxSpawner(counter+1);
        }
      }
    }
    else{
      boxes.add(new Box(random(map_width), random(map_height),(random(2)+1)*50, (random(2)+1)*50, random(TWO_PI)));
      
    }
    
    
  }
    
  /**
   * Starts the sketch by class name, passing through any command-line arguments.
   */
  static public void main(String[] passedArgs) {
    String[] appletArgs = new String[] { "carsdriving2" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
  
 
}
