package com.evtator.client.javaclient.layout.dynamiclayout;

import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementPage;
import com.evtator.support.layout.dynamiclayout.DocumentAdapters;
import com.evtator.support.layout.dynamiclayout.DynamicLayoutAttributes;
import com.evtator.support.xml.AXml;

/**
 * This class contains the DocumentAdapters interface implementations, which
 * provide the actual mapping between the document model implementation and
 * the dynamic layout implementation.<br>
 * These implementations don't add any inherent values, but merely delegate to
 * the {@link com.evtator.client.javaclient.layout.docmodel.LayoutElementPage}
 * and {@link com.evtator.client.javaclient.layout.docmodel.LayoutElementBox}
 * objects to which they correspond in order to retrieve the required data.
 */
public class DynamicLayoutAdapters implements DynamicLayoutAttributes {

    /**
     * Wrapper class used to implement the {@link DocumentAdapters.IPage} interface on top of a
     * {@link LayoutElementPage} object.
     */
    public static final class DynamicPage implements DocumentAdapters.IPage {

        private final LayoutElementPage page;


        /**
         * Constructor
         *
         * @param page Underlying
         *            {@link com.evtator.client.javaclient.layout.docmodel.LayoutElementPage}
         *            object to provide the attribute values.
         */
        public DynamicPage(LayoutElementPage page) {
            this.page = page;
        }


        @Override
        public String getId() {
            return page.getUid();
        }


        @Override
        public DocumentAdapters.IPage getPage() {
            return this;
        }


        @Override
        public double getAttributeValue(String attributeName) {

            // Page attributes use page-local coordinates, so left and top are always 0 and right
            // and bottom equal the width and height. A 600 pt wide page gives centerX = 300.
            if ("left".equals(attributeName)) {
                return 0;
            }
            if ("right".equals(attributeName)) {
                return getWidth();
            }
            if ("top".equals(attributeName)) {
                return 0;
            }
            if ("bottom".equals(attributeName)) {
                return getHeight();
            }
            if ("width".equals(attributeName)) {
                return getWidth();
            }
            if ("height".equals(attributeName)) {
                return getHeight();
            }
            if ("centerX".equals(attributeName)) {
                return getWidth() / 2;
            }
            if ("centerY".equals(attributeName)) {
                return getHeight() / 2;
            }
            // Names not listed above are rejected instead of defaulting to 0, so a mistyped
            // attribute in a constraint fails loudly.
            throw new IllegalArgumentException("Unknown page attribute: " + attributeName);
        }


        @Override
        public int getSequenceNumber() {
            return page.getPageIndex();
        }


        @Override
        public int getPageNumber() {
            return page.getPaging();
        }


        @Override
        public double getWidth() {
            return page.getWidth();
        }


        @Override
        public double getHeight() {
            return page.getHeight();
        }

        /**
         * Returns the underlying layout element page object.
         * @return {@link LayoutElementPage}
         */
        public LayoutElementPage getLayoutElementPage() {
            return page;
        }

    }

    /**
     * Wrapper class used to implement the {@link DocumentAdapters.IBox}
     * interface on top of a {@link LayoutElementBox} object.
     */
    public static final class DynamicBox implements DocumentAdapters.IBox {

        private final LayoutElementBox box;
        private final DynamicPage page;


        /**
         * Constructor
         *
         * @param box Underlying {@link LayoutElementBox} object
         * @param page The box's page, as a {@link DynamicPage}
         */
        public DynamicBox(LayoutElementBox box, DynamicPage page) {
            this.box = box;
            this.page = page;
        }


        @Override
        public String getId() {
            return box.getUid();
        }


        @Override
        public double getAttributeValue(String attributeName) {

            // Box coordinates are page-relative. A box at x=100 with width 50 gives right = 150
            // and centerX = 125.
            if ("left".equals(attributeName)) {
                return getX();
            } else if ("right".equals(attributeName)) {
                return getX() + getWidth();
            } else if ("top".equals(attributeName)) {
                return getY();
            } else if ("bottom".equals(attributeName)) {
                return getY() + getHeight();
            } else if ("width".equals(attributeName)) {
                return getWidth();
            } else if ("height".equals(attributeName)) {
                return getHeight();
            } else if ("centerX".equals(attributeName)) {
                return getX() + getWidth() / 2;
            } else if ("centerY".equals(attributeName)) {
                return getY() + getHeight() / 2;
            } else {
                try {
                    // The intrinsic width is measured for the box's current height, and the
                    // intrinsic height for its current width. Checked exceptions from this
                    // measurement are wrapped because the interface method declares none.
                    if ("intrinsicWidth".equals(attributeName)) {
                        return DynamicLayoutUtil.calculateIntrinsicSize(box, getHeight(),
                                                               DynamicLayoutUtil.IntrinsicSizeType.width);
                    } else if ("intrinsicHeight".equals(attributeName)) {
                        return DynamicLayoutUtil.calculateIntrinsicSize(box, getWidth(),
                                                               DynamicLayoutUtil.IntrinsicSizeType.height);
                    }
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }

                if ("hasPlacement".equals(attributeName)) {
                    // Placement is reported as the numbers 1 and 0, because every attribute value
                    // here is a double.
                    return box.hasPlacedAsset() ? 1 : 0;
                }
            }

            throw new IllegalArgumentException("Unknown box attribute: " + attributeName);
        }


        @Override
        public int getGroupId() {
            return box.getGroupId();
        }


        /**
         * Returns the box's group name. If the group name is empty, returns "g"
         * followed by the box group id.
         *
         * @return String
         */
        @Override
        public String getGroupName() {
            String groupName = box.getGroupName();
            if ((null == groupName) || groupName.isEmpty()) {
                // Unnamed groups get a name derived from their id, for example group 7 becomes
                // "g7", so every group still has a name that constraints can refer to.
                groupName = "g" + box.getGroupId();
            }
            return groupName;
        }


        /**
         * Returns the box's box name. If the box name is empty, returns the box
         * ID.
         *
         * @return String
         */
        @Override
        public String getBoxName() {
            String boxName = box.getGroupSlug().getBoxName();
            if ((null == boxName) || boxName.isEmpty()) {
                // When a box has no name, its uid is used instead, so a box name is never null or
                // empty.
                boxName = getId();
            }
            return boxName;
        }


        @Override
        public AXml getConstraintsXml() {
            return box.getGroupSlug().getXml().find("constraints");
        }


        @Override
        public boolean hasConstraints() {
            AXml xml = getConstraintsXml();
            // A constraints element with no constraint child counts as having no constraints.
            return (xml != null) && (xml.find("constraint") != null);
        }


        @Override
        public DocumentAdapters.IPage getPage() {
            return page;
        }


        @Override
        public double getX() {
            return box.getPageX();
        }


        @Override
        public double getY() {
            return box.getPageY();
        }


        @Override
        public double getWidth() {
            return box.getWidth();
        }


        @Override
        public double getHeight() {
            return box.getHeight();
        }

        /**
         * Returns the underlying layout element box object.
         * @return {@link LayoutElementBox}
         */
        public LayoutElementBox getLayoutElementBox() {
            return box;
        }


    }

}
