package galnoza;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * One field of a datasource line, bound to the attributes of a control file's field element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public final class FieldDef {
	@XmlAttribute
	String name;
	/** The field's value in the line read last; a field that no token of the line fills reads as "". */
	@XmlTransient
	String value = "";
	/** no, yes, entity or date. */
	@XmlAttribute
	String use;
	@XmlAttribute
	String operator;
	@XmlAttribute
	String operand;
	/** text, date or numeric. */
	@XmlAttribute
	String type;
	@XmlAttribute
	String mode;

	FieldDef() {
	}

	FieldDef(final String name, final String value, final String use, final String operator, final String operand,
			final String type, final String mode) {
		this.name = name;
		this.value = value;
		this.use = use;
		this.operator = operator;
		this.operand = operand;
		this.type = type;
		this.mode = mode;
	}

	public String getValue() {
		return value;
	}

	public void setValue(final String value) {
		this.value = value;
	}

	public String getOperator() {
		return operator;
	}

	public String getOperand() {
		return operand;
	}

	public void setOperand(final String operand) {
		this.operand = operand;
	}

	public String getKind() {
		return use;
	}

	public String getDataType() {
		return type;
	}

	public String getColumnName() {
		return name;
	}
}
