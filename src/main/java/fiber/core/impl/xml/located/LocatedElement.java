package fiber.core.impl.xml.located;

import org.dom4j.QName;
import org.dom4j.util.UserDataElement;

/**
 * An element that keeps the line and column where it starts in its source, each -1 when unknown.
 */
public class LocatedElement extends UserDataElement
{
	private static final long serialVersionUID = 1L;

	/**
	 * Line and column stay -1 until setLine and setColumn are called, as happens for elements not
	 * read through LocatedElementContentHandler.
	 */
	private int line = -1;
	private int column = -1;

	public LocatedElement(QName qname)
	{
		super(qname);
	}

	public int getLine()
	{
		return line;
	}

	public void setLine(int line)
	{
		this.line = line;
	}

	public int getColumn()
	{
		return column;
	}

	public void setColumn(int column)
	{
		this.column = column;
	}
}
