package fiber.core.impl.type.base;

import fiber.core.api.type.TypeVisitor;
import fiber.core.api.type.base.VoidType;
import fiber.core.impl.type.AbstractType;

/**
 * The predefined <code>void</code> type, it contains no data and cardinality is always one.
 * 
 */
public class VoidTypeImpl extends AbstractType implements
      VoidType {


   /**
    * The shared instance returned by getInstance; the constructor stays public, so other instances
    * can still exist alongside it.
    */
   private static final VoidTypeImpl INSTANCE = new VoidTypeImpl();
   
   public VoidTypeImpl() {
      super("void");
   }
   
   /**
    * The cardinality of this type is always 1.
    */
   @Override
   public int getCardinality() {
      // A void value carries no data, so there is exactly one possible value.
      return 1;
   }
   
   public Object accept( TypeVisitor typeVisitor ) {
      return typeVisitor.visitVoidType( this );
   }
   
   /**
    * This factory method should be used to obtain instances of VoidTypeImpl to avoid creating
    * unnecessary objects.
    */
   public static VoidTypeImpl getInstance() {
      return INSTANCE;
   }
         
      
}
