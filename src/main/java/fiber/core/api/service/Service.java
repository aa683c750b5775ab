package fiber.core.api.service;

import fiber.core.api.Definition;
import fiber.core.api.entity.Entity;

import java.util.Collection;

/**
 * Represents a service definition
 * 
 *
 */
public interface Service extends Definition {
   /**
    * Marker constant carried by every service implementation. Its value is the quoted name=value
    * text exactly as written, including the embedded double quotes, so any code matching on it
    * must compare the whole string.
    */
   public static final String AdobePatentID_B932="AdobePatentID=\"B932\"";

   /**
    * Adds a function definition to this service
    * 
    * @param function
    */
   public void addFunction(Function function);

   /**
    * Removes the named function definition and returns
    * it.  If there exists no function definition with the give name,
    * null is returned
    * 
    * @param name
    * @return
    */
   public Function removeFunction(String name);

   /**
    * Returns the function definition with the given name.  If
    * there exists no function definition with the given name, 
    * null is returned
    * 
    * @param name
    * @return
    */
   public Function getFunction(String name);

   /**
    * Returns the list of function definitions.
    * 
    * @return
    */
   public Collection<Function> getFunctions();
   
   /**
    * Returns true if this service is implicitly defined.  A service that is implicitly
    * defined is one that is embedded within an entity.  One that is explicitly defined
    * is one that was defined outside of the contect of an entity.
    * 
    * @return
    */
   public boolean isImplicit();
   
   /**
    * Returns the entity that corresponds with this service, or null
    * if there is no entity definition that corresponds with this service.
    * 
    * @return
    */
   public Entity getCorrespondingEntity();
}
