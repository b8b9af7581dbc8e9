package smc;

import fig.basic.LogInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nuts.util.CollUtils;

/**
 * SMC - Core algorithm for running sequential monte carlo.
 * 
 * @tparam S - class representing the sample.
 */
public class SMC<S> implements Serializable
{
   private final static long serialVersionUID = 1; 

   private final int T;
   private final int N;
   private final Model<S> model;
   private final RandomGenerator random;
   /**
    * Indexed [particle][time], the reverse of getParticle's (t, n) argument order.
    */
   private Particle[][] particles;

   /**
    * Particle - Representation of a particle 
    *
    * @tparam S sample that object stores.
    */
   public static class Particle<S> implements Comparable<Particle<S>>
   {
      public int id;
      public int time;
      public int machineId;
      public Particle<S> parent = null;
      public List<Particle<S>> children = CollUtils.list();
      public Long seed = null;

      public double weight;
      public double norm;

      // Sample which can be of any type.
      public S sample = null;

      // Map of machine ids to the number of copies of this particle on them
      private HashMap<Integer, Integer> machineMap;

      // No parent particle
      public static final int NO_PARENT = -1;

      // Constructor for particle object.
      public Particle(int id, int time, int mId, double weight, S sample, 
                      Particle<S> parent)
      {
         this.id = id;
         this.time = time;
         this.machineId = mId;
         this.sample = sample;
         this.weight = weight;
         this.parent = parent;
         this.machineMap = new HashMap<>();
      }

      // Constructor for particle object before generating sample.
      public Particle(int id, int time, int mId, Particle<S> parent, long s)
      {
         this.id = id;
         this.time = time;
         this.machineId = mId;
         this.parent = parent;

         // The sample is not generated yet; the seed is kept so it can be generated later.
         this.seed = new Long(s);
         this.machineMap = new HashMap<>();
      }

      // Constructor for particle object without machine information.
      public Particle(int id, int time, double weight, S sample, 
                      Particle<S> parent)
      {
         // machineMap stays null here, so the machine methods must not be called on particles
         // built this way.
         this.id = id;
         this.time = time;
         this.weight = weight;

         this.sample = sample;
         this.parent = parent;
      }

      // Get the id of particle.
      public int getId() { return this.id; }

      // Add child to particle.
      public void addChild(Particle<S> child) { this.children.add(child); }

      // Set the normalization factor of the particle.
      public void normalize(double norm) { this.norm = norm; }

      // Set the unnormalized weight of particle.
      public void setRawWeight(double weight) { this.weight = weight; }

      // Get the unnormalized weight of particle.
      public double getRawWeight() { return this.weight; }

      /**
       * normalize must first set a positive factor; the default 0 throws. Example: weight 2.0,
       * norm 8.0 gives 0.25.
       */
      public double getNormalizedWeight()
      {
         if (this.norm > 0.0)
         {
            return this.weight/norm;
         }

         throw new RuntimeException("Bad normalization factor");
      }

      // Get map of machines on which this particle exists.
      public HashMap<Integer, Integer> getMachineMap() {return this.machineMap;}

      /**
       * A particle counts as dead once it has no copy on any machine.
       */
      public boolean isDead() { return this.machineMap.isEmpty(); }

      /**
       * Counts copies per machine; adding machine 3 twice gives {3=2}.
       */
      public void addMachine(int mId)
      {
         int val = 0;

         if (this.machineMap.containsKey(mId)) val = machineMap.get(mId);
         val += 1;
         this.machineMap.put(mId, val);
      }

      public boolean containsMachine(int mId)
      {
         return this.machineMap.containsKey(mId);
      }

      /**
       * Orders by time, then by id; a later time always sorts after.
       */
      public int compareTo(Particle<S> obj)
      {
         if (this.time < obj.time) return -1;
         if (obj.time == this.time)
         {
            if (this.id == obj.id) return 0;
            if (this.id < obj.id) return -1;

            return 1;
         }

         return 1;
      }

      /**
       * Matches on time and id alone, the same pair compareTo treats as equal.
       */
      public boolean equals(Particle<S> obj)
      {
         if (this == obj) return true;
         if ((obj.time == this.time) && (obj.id == this.id)) return true;

         return false;
      }
   }

   /**
    *  Constructor for SMC.
    *
    *  @param T number of time steps
    *  @param N number of particles to maintain
    *  @param model transition and observation model
    */
   public SMC(int T, int N, Model<S> model)
   {
      this.T = T;
      this.N = N;
      this.model = model;
      this.random = new RandomGenerator(T);
      this.particles = new Particle[N][T];
   }

   /**
    * Runs the whole filter before returning, so every particle is available through getParticle.
    */
   public static <S> SMC<S> runSMC(int T, int N, Model<S> model)
   {
      LogInfo.logs("Run SMC algorithm");
      SMC<S> smc = new SMC<>(T, N, model);
      smc.generateParticles();
      return smc;
   }

   /**
    * Sequential routine for generating Particles.
    *
    */
   private void generateParticles()
   {
      LogInfo.logs("Generating particles...");

      // Sums the raw weights of the current generation; it becomes that generation's normalization
      // factor.
      double norm = 0.0, weight;

      List<S> xprev = new ArrayList<S>();
      for (int n = 0; n < N; ++n)
      {
         S sample = model.generateSample(random.getSeed(0,n), 0, xprev);
         weight = model.evaluateWeight(0, xprev, sample);

         norm += weight;

         Particle<S> p = new Particle<>(n, 0, weight, sample, null);
         particles[n][0] = p;
      }

      double[] weights;

      // Each step normalizes the previous generation so its weights sum to 1, which matches the
      // total 1.0 given to discreteMultinomial.
      for (int t = 1; t < T; ++t)
      {
         weights = new double[N];

         for (int n = 0; n < N; ++n)
         {
            // Must come before getNormalizedWeight; if every weight is zero, norm is 0 and this
            // throws.
            particles[n][t-1].normalize(norm);
            weights[n] = particles[n][t-1].getNormalizedWeight();
         }

         // Reset only after the previous generation has been normalized with the old sum.
         norm = 0.0;
         for (int n = 0; n < N; ++n)
         {
            int sampledParent = RandomGenerator.discreteMultinomial(
                                 random.getSeed(t, n), weights, 1.0);
            
            // Rebuilds the ancestor path oldest first, so xprev.get(k) is the sample at time k. At
            // t = 3 it holds the samples for times 0, 1 and 2.
            xprev = new ArrayList<S>();            
            Particle<S> ancestor = particles[sampledParent][t-1];
            xprev.add(0, ancestor.sample);
            while (ancestor.parent != null)
            {
               ancestor = ancestor.parent;
               xprev.add(0, ancestor.sample);
            }
       
            S sample = model.generateSample(random.getSeed(t, n), t, xprev);
            // Resampling already drew the parent in proportion to its weight, so the child's raw
            // weight is the model's weight alone.
            weight = model.evaluateWeight(t, xprev, sample);
            norm += weight;

            // Only the parent link is set; children lists are not filled here.
            Particle<S> p = new Particle<>(n, t, weight, sample, 
                   particles[sampledParent][t-1]);
            particles[n][t] = p;
         }
      }

      // No later step normalizes the last generation, so it is done here with its own sum.
      for (int n = 0; n < N; ++n)
         particles[n][T-1].normalize(norm);
   }

   public Particle<S> getParticle(int t, int n)
   {
      return this.particles[n][t];

   }
}
