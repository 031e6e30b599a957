/*
 * Value object for one phone number or email address of a contact. The constructor used decides
 * which, and only the phone form carries a normalized number. equals and hashCode compare the name
 * plus the normalized number when there is one, falling back to the raw item, so the same number
 * written two ways counts as one entry in sets and maps.
 */
package com.ixbeto.glideapp.model;

public class ContactItem {

  private String mName = null;
  private String mItem = null;

  private String mContactId = null;
  private String mType = null;
  private String mPhotoUri = null;

  private boolean mIsPhoneNumber = false;

  /**
   * Set only by the phone constructor and null for email items.
   */
  private String mNormalizedPhone = null;
  private boolean mIsFavorite = false;

  // phone number
  public ContactItem(String contactId, String name, String number, String type, String photoUri, String normalizedNumber, boolean isFavorite) {
    mContactId = contactId;
    mName = name;
    mItem = number;
    mType = type;
    mPhotoUri = photoUri;
    mNormalizedPhone = normalizedNumber;
    mIsPhoneNumber = true;
    mIsFavorite = isFavorite;
  }

  // email
  public ContactItem(String contactId, String name, String email, String type, String photoUri, boolean isFavorite) {
    mContactId = contactId;
    mName = name;
    mItem = email;
    mType = type;
    mPhotoUri = photoUri;
    mIsPhoneNumber = false;
    mIsFavorite = isFavorite;
  }


  public String getContactId() {
    return mContactId;
  }

  public String getItem() {
    return mItem;
  }

  public String getName() {
    return mName;
  }

  public String getNormalizedPhone() {
    return mNormalizedPhone;
  }

  public String getPhotoUri() {
    return mPhotoUri;
  }

  public String getType() {
    return mType;
  }

  public boolean isFavorite() {
    return mIsFavorite;
  }

  public boolean isPhoneNumber() {
    return mIsPhoneNumber;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (ContactItem.class != obj.getClass())
      return false;
    ContactItem other = (ContactItem) obj;
    // When neither side has a normalized number, the raw items are compared. When only one side
    // has it, they are unequal. When both have it, those are compared and the raw item is ignored.
    // Contact id, type, photo and favorite take no part.
    if (mNormalizedPhone == null && other.mNormalizedPhone == null) {
      if (mItem == null) {
        if (other.mItem != null)
          return false;
      } else if (!mItem.equals(other.mItem))
        return false;
    } else if (mNormalizedPhone == null || other.mNormalizedPhone == null) {
      return false;
    } else if (!mNormalizedPhone.equals(other.mNormalizedPhone))
      return false;
    if (mName == null) {
      if (other.mName != null)
        return false;
    } else if (!mName.equals(other.mName))
      return false;
    return true;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Hashes the same fields that equals compares, the normalized number if present or else the
    // raw item, then the name, so equal objects hash alike.
    if (mNormalizedPhone == null) {
      result = prime * result + (mItem != null ? mItem.hashCode() : 0);
    } else {
      result = prime * result + (mNormalizedPhone != null ? mNormalizedPhone.hashCode() : 0);
    }
    result = prime * result + (mName != null ? mName.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "ContactItem [mName=" + mName + ", mItem=" + mItem + ", mContactId=" + mContactId
        + ", mType=" + mType + ", mPhotoUri=" + mPhotoUri + ", mIsPhoneNumber=" + mIsPhoneNumber
        + ", mNormalizedPhone=" + mNormalizedPhone + ", mIsFavorite=" + mIsFavorite + "]";
  }
}
