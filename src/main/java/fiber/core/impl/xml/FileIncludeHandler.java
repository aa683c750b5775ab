package fiber.core.impl.xml;

import fiber.core.api.BuildContext;
import fiber.core.api.IncludeHandler;
import fiber.core.api.Location;
import fiber.core.impl.LocationImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;

/**
 * A FileIncludeHandler understands how to interpret file locations.
 * 
 */
public class FileIncludeHandler
      implements
         IncludeHandler {


   /**
    * {@inheritDoc}
    * <p>
    * This method documents how this implementation resolves file names as follows: 
    * If the specified path is relative, it will be resolved relative to the current
    * location, or the current working directory if an absolute location cannot be
    * determined. If the specified path is absolute, it will be resolved as such.
    */
   public Location resolveLocation( Location parent, String path ) {
      File absFile = new File( path );
      
      //if an absolute path has been supplied, ensure it exists and return it
      if ( absFile.isAbsolute() ) { 
         // An absolute path that does not exist falls through and returns null; it is never
         // resolved against the parent.
         if ( absFile.exists() )
             return new LocationImpl( absFile.getPath() );
      }
      //the path was relative, so resolve it against the parent
      else {
         // The parent location must be non-null here, or this throws.
         File sourceFile = new File( parent.getPath() );
         // A parent path with no directory part gives a null parent, which File treats as the
         // current working directory.
         File includeTarget = new File( sourceFile.getParent(), path );
         if ( includeTarget.exists() )
            return new LocationImpl( includeTarget.getPath() );
      }
      
      // Null means the include could not be found; the caller is expected to report it.
      return null;
   }
   
   /**
    * {@inheritDoc}
    * <p>
    * This method documents how this implementation resolves files by passing the location
    * path directly to {@link FileReader#FileReader(String)}.
    * This is just a convenience to easily associate a stream with a file.
    */
   public Reader getContent( Location location, BuildContext buildContext ) {
      try {
         return new BufferedReader( new FileReader( location.getPath() ) );
      }
      catch ( FileNotFoundException e ) {
          // The caller receives null after the error is reported and must check for it before
          // reading.
          buildContext.error( location, "File \"{0}\" not found", location.getPath() );
          return null;
      }      
   }

}
