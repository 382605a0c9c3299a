/* Stand-in for the maker's library class de.galvevel.datasqill.entity.validate.ValidationObject (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.validate;

/**
 * An object found by VALIDATE; also a row of the validation table (property names used by PropertyValueFactory).
 */
public class ValidationObject {

    private String commonObjectType;
    private String commonObjectOwner;
    private String commonObjectName;
    private Boolean usedInQuery;
    private Boolean definedInModel;

    public ValidationObject() {
    }

    public String getCommonObjectType() {
        return commonObjectType;
    }

    public void setCommonObjectType(String commonObjectType) {
        this.commonObjectType = commonObjectType;
    }

    public String getCommonObjectOwner() {
        return commonObjectOwner;
    }

    public void setCommonObjectOwner(String commonObjectOwner) {
        this.commonObjectOwner = commonObjectOwner;
    }

    public String getCommonObjectName() {
        return commonObjectName;
    }

    public void setCommonObjectName(String commonObjectName) {
        this.commonObjectName = commonObjectName;
    }

    public Boolean getUsedInQuery() {
        return usedInQuery;
    }

    public void setUsedInQuery(Boolean usedInQuery) {
        this.usedInQuery = usedInQuery;
    }

    public Boolean getDefinedInModel() {
        return definedInModel;
    }

    public void setDefinedInModel(Boolean definedInModel) {
        this.definedInModel = definedInModel;
    }
}
